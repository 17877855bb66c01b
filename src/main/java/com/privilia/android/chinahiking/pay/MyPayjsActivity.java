/*
 * Shows the pay page in a WebView with JavaScript on, and checks a reported payment with the cloud
 * server through CloudClient. CloudClient is given this activity's handler, and its messages come
 * back through PayjsHandler to dispatchMessage, which routes by what. Case 51 goes to
 * handleCheckResult, 198 and 199 show parse and network error texts, and 197 closes the page.
 * handleCheckResult sets the activity result and schedules 197 two seconds later, so every
 * answered check ends with the page closing itself.
 */
package com.privilia.android.chinahiking.pay;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privilia.android.chinahiking.AlipayWebViewClient;
import com.privilia.android.chinahiking.CloudClient;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.PayJsBridge;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

/**
 * The pay page of the pay server in a WebView. The page reports its result through PayJsBridge;
 * a reported payment is then checked with the cloud server, which gives the new deadline.
 */
public class MyPayjsActivity extends AppCompatActivity {

    /** 1 while the pay page is shown, 2 once the page has reported a payment. */
    public int unlockMode = 1;
    /**
     * Created in onCreate, so requestCheck may only be called after onCreate has run.
     */
    private CloudClient checker;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * dispatchMessage runs on that thread.
     */
    private final Handler handler = new PayjsHandler(this);

    /**
     * Static, so a queued message, such as the delayed 197, holds only the weak reference and not
     * the activity itself.
     */
    private static class PayjsHandler extends Handler {
        private final WeakReference activityRef;

        PayjsHandler(MyPayjsActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() returns null once the activity has been collected; the message is then only
            // logged and dropped.
            MyPayjsActivity activity = (MyPayjsActivity) activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            } else {
                Log.e("ChinaHiking", "Payjs: WeakReference is GCed===" + msg.what);
            }
        }
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 51:    // result of the payment check
                handleCheckResult((ResponseBean) msg.obj);
                break;
            case 198:
                showMessage(getString(R.string.error_parsing_response));
                break;
            case 199:
                showMessage(getString(R.string.error_network));
                break;
            case 197:   // close this page
                finish();
                break;
            default:
                Log.v("ChinaHiking", "Unhandled message: " + msg.what);
                break;
        }
    }

    public void requestCheck() {
        // Passes 51, the same value that dispatchMessage routes to handleCheckResult.
        checker.checkPay(51);
    }

    private void handleCheckResult(ResponseBean response) {
        String hint;
        // Three outcomes. Error code 0 with a nonzero latest time stores the deadline and sets
        // RESULT_OK. Error code 0 with latest time 0 means no payment was found. Any other error
        // code shows the server's own message; both of these set RESULT_CANCELED.
        if (response.getErrorCode() == 0) {
            long deadline = response.getLatestTime();
            if (deadline != 0) {
                hint = getString(R.string.hint_deadline, HikingUtils.formatTimestamp(deadline, 10));
                // The deadline is kept under "PREFS_DEADLINE", so the new value outlives this
                // page.
                HikingUtils.setPrefLong(this, "PREFS_DEADLINE", deadline);
                setResult(RESULT_OK);
            } else {
                hint = getString(R.string.hint_no_payment);
                setResult(RESULT_CANCELED);
            }
        } else {
            Log.e("ChinaHiking", "Unlock: Error of check:" + response.getMessage());
            hint = response.getMessage();
            setResult(RESULT_CANCELED);
        }
        showMessage(hint);
        // The result is set before this, so the caller receives it when 197 finishes the page; the
        // 2000 ms delay leaves the snackbar on screen before closing.
        handler.sendEmptyMessageDelayed(197, 2000);
    }

    public void showMessage(String hint) {
        Log.d("ChinaHiking", "Unlock:" + hint);
        // The layout must contain R.id.container, which anchors the snackbar.
        Snackbar.make(findViewById(R.id.container), hint, Snackbar.LENGTH_SHORT).show();
    }

    private void loadPayPage(WebView webView) {
        // The query carries the device id behind a fixed prefix, the English app name and the app
        // version, all taken from resources and HikingUtils.
        String url = AlipayActivity.payHost() + "/z3/" + "jsp2/PayjsWap.jsp?"
                + "im=AI" + HikingUtils.getDeviceId(this)
                + "&an=" + getString(R.string.app_name_en)
                + "&av=" + getString(R.string.app_version);
        webView.loadUrl(url);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_payjs);

        // setStatusBarColor exists only from API 21 on; the translucent flag is cleared so that
        // the colour can show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The support action bar cannot be null here, because the toolbar was set as the action
        // bar on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        checker = new CloudClient(this);
        // The handler is set before the page loads, so no reply from the server can arrive without
        // a handler to receive it.
        checker.setHandler(handler);

        WebView webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        webView.setWebViewClient(new AlipayWebViewClient(this));
        // The page's JavaScript reaches PayJsBridge under the name "injectedObject"; this needs
        // JavaScript to be enabled on the settings above.
        webView.addJavascriptInterface(new PayJsBridge(this), "injectedObject");

        loadPayPage(webView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu exists but has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow cancels and closes the page; the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            Log.d("ChinaHiking", "Unlock :home pressed---");
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
