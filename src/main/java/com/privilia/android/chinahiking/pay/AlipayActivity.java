/*
 * Hosts a payment web page from a configurable pay host in a WebView and turns the page's verdict
 * into this activity's result. The page calls confirm on the injected "injectedObject" bridge; "0"
 * cancels and closes, while "1" asks CloudClient to check the payment with request code 51. That
 * reply comes back through the weakly bound ActivityHandler on the main thread, is shown as a
 * Snackbar, and sets the result. A delayed message 197 then closes the page. onPageStarted keeps
 * currentPageUrl current so that confirm is honoured only while the WebView shows a page from the
 * pay host.
 */
package com.privilia.android.chinahiking.pay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.privilia.android.chinahiking.CloudClient;
import com.privilia.android.chinahiking.HikingUtils;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

public class AlipayActivity extends AppCompatActivity {

    private Context context; // 上下文对象
    private CloudClient checker; // 支付检查器
    /**
     * Created with the activity, so messages run on the main thread; ActivityHandler holds the
     * activity only weakly and logs and drops messages once it has been collected.
     */
    private final Handler handler = new ActivityHandler(this);
    /**
     * Written by the WebView client in onPageStarted and read from the JavaScript bridge thread in
     * confirm, hence volatile.
     */
    private volatile String currentPageUrl; // 当前加载的页面地址

    // 当前页面是否来自支付服务器
    private boolean isPayHostPage() {
        // Copied to a local so the null check and the parse see the same value while a new page
        // may be starting.
        String url = currentPageUrl;
        if (url == null) {
            return false;
        }
        return Uri.parse(payHost()).getHost().equalsIgnoreCase(Uri.parse(url).getHost());
    }

    static String payHost() {
        // The system property "chinahiking.payHost" overrides the default base URL used for both
        // the page and the host check.
        return System.getProperty("chinahiking.payHost", "https://www.pay-host.example");
    }

    // 请求检查支付情况
    private void requestCheck() {
        // The code 51 is the message code that dispatchMessage routes to handleCheckResult.
        checker.checkPay(51);
    }

    // 处理接收到的消息
    private void dispatchMessage(Message msg) {
        int functionCode = msg.what;

        // Codes 198 and 199 are parse and network errors; 197 is the delayed close that
        // handleCheckResult schedules.
        switch (functionCode) {
            case 51:  // 处理由交易引发的查询结果
                handleCheckResult(msg);
                break;
            // 错误处理
            case 198:
                showHint(getString(R.string.error_parsing_response));
                break;
            case 199:
                showHint(getString(R.string.error_network));
                break;
            case 197:       // 关闭本页面
                finish();
                break;
            default:
                Log.v("ChinaHiking", "Unhandled message: " + msg.what);
                break;
        }
    }

    private static class ActivityHandler extends Handler {
        private final WeakReference activityRef;
        public ActivityHandler(AlipayActivity activity) {
            activityRef = new WeakReference(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            AlipayActivity activity = (AlipayActivity)activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            } else {
                Log.e("ChinaHiking", "APA: WeakReference is GCed===" + msg.what);
            }
        }
    }

    private void loadPayPage(WebView webView) {
        // The caller's function code is passed through to the page as the af parameter.
        String functionCode = getIntent().getStringExtra("com.privilia.android.chinahiking.appFunction");
        //要加载的网页
        final String url = payHost() + "/z3/" + "jsp2/AlipayWap.jsp?"
                + "im=AI" + HikingUtils.getDeviceId(this)
                + "&nm=" + "" // 名字
                + "&an=" + getString(R.string.app_name_en)
                + "&af=" + functionCode  // 功能代码
                // 支付成功与失败的结果页面
                + "&cb=" + Uri.parse(payHost()).getEncodedAuthority() + "/pay/alipayWap6Success.html"
                + "&mc=" + Uri.parse(payHost()).getEncodedAuthority() + "/pay/alipayWap6Fail.html";
        webView.loadUrl(url);
    }

    // 处理查询结果
    private void handleCheckResult(Message msg) {
        String hint;
        ResponseBean response = (ResponseBean)msg.obj;
        // An error code of 0 means the check itself succeeded; a latest time of 0 then means no
        // payment was found.
        if (response.getErrorCode() == 0) { // error code
            long res = response.getLatestTime();    // success
            if(res != 0) {
                // 显示截止时间
                hint = getString(R.string.hint_deadline,
                        HikingUtils.formatTimestamp(res, 10));
                showHint(hint);
                // 将截止日期保存到偏好设置
                HikingUtils.setPrefLong(context, "PREFS_DEADLINE", res);
                // 通知调用者支付成功
                setResult(RESULT_OK);
            } else {
                // 无支付记录
                hint = getString(R.string.hint_no_payment);
                showHint(hint);
                setResult(RESULT_CANCELED);
            }
        } else {
            Log.e("ChinaHiking", "Unlock: Error of check:" + response.getMessage());
            hint = response.getMessage();
            showHint(hint);
            // 通知调用者支付失败
            setResult(RESULT_CANCELED);
        }
        // 2s 之后关闭支付页面
        handler.sendEmptyMessageDelayed(197, 2000);
    }

    protected void showHint(String hint) {
        Log.d("ChinaHiking", "Unlock:" + hint);
        // Needs a view with id container in activity_alipay.
        Snackbar.make(findViewById(R.id.container), hint, Snackbar.LENGTH_SHORT).show();
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipay);

        // 设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // checker must be wired to handler before the page loads, because confirm can call
        // requestCheck as soon as the page runs.
        context = this;
        checker = new CloudClient(this);
        checker.setHandler(handler);

        //加载网页的容器
        WebView wv= findViewById(R.id.webview);

        WebSettings settings = wv.getSettings();
        //设置Web视图
        settings.setJavaScriptEnabled(true);        // 设置支持 JavaScript
        settings.setSupportZoom(true);              // 允许页面支持缩放

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded in this same WebView, and returning true stops it
                // from being handed to another app.
                if (url != null) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the page URL before loading finishes; isPayHostPage checks against this
                // URL.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }
        });
        wv.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void confirm(String result)
            {
                // Calls from pages on other hosts are logged and ignored.
                if (!isPayHostPage())
                {
                    Log.w("ChinaHiking", "Unlock: confirm ignored for page " + currentPageUrl);
                    return;
                }
                // Values other than "0" and "1" fall through and do nothing.
                if("0".equals(result))
                {
                    showHint(getString(R.string.hint_failed_pay));
                    AlipayActivity.this.setResult(RESULT_CANCELED);
                    finish();
                }
                else if("1".equals(result))
                {
                    showHint(getString(R.string.hint_succeed_pay));
                    // Success is not trusted from the page alone: the result is set only after the
                    // server check replies.
                    requestCheck();
                }
            }
        }, "injectedObject");

        // Loaded last so that the client and the bridge are already in place for the first page.
        loadPayPage(wv);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything gives an empty options menu.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 定义菜单动作响应
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow cancels the payment and closes the page.
        if (item.getItemId() == android.R.id.home) {
            Log.d("ChinaHiking", "Unlock :home pressed---");
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
