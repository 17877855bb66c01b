/*
 * Sends the app's requests to its cloud server and hands each reply to a matching callback class.
 * Most request methods build a URL from the shared baseUrl, a fixed page name and query
 * parameters, optionally add a fastjson-serialized JSON body, and enqueue the call on one shared
 * OkHttpClient; the token request uses a separate host instead. Every callback receives this
 * client and reports back by sending messages to its handler field. A CloudClient must therefore
 * be constructed, which sets baseUrl, and given a handler through setHandler before results can
 * reach the caller. The request methods return at once and never wait for the reply.
 */
package com.privilia.android.chinahiking;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.privilia.android.chinahiking.bean.GroupBean;
import com.privilia.android.chinahiking.bean.LocationBean;
import com.privilia.android.chinahiking.bean.ReviewBean;
import com.privilia.android.chinahiking.bean.SharedRouteBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import common.web.util.UrlUtils;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CloudClient {
    /**
     * One OkHttpClient shared by every instance, so all calls below reuse its connection pool and
     * dispatcher; enqueue runs each callback on an OkHttp worker thread, not on the caller's
     * thread.
     */
    private final static OkHttpClient httpClient = new OkHttpClient();
    private Context context;
    /**
     * Static but assigned in the constructor, so each new CloudClient overwrites it for all
     * instances and for the static getLeaveGroupUrl; until the first construction it is null, and
     * string concatenation would then start every endpoint URL with the text "null".
     */
    private static String baseUrl;
    String sessionId;
    /**
     * The callback classes read this field directly, post their results to it and skip posting
     * when it is null, so setHandler must run before a reply arrives for the caller to receive it.
     */
    Handler handler;

    public CloudClient(Context context) {
        this.context = context;
        this.baseUrl = HikingUtils.getBaseUrl(context);
    }

    /**
     * Every endpoint getter appends a fixed page name straight onto baseUrl, so baseUrl has to end
     * with a path separator; this one is static and callable without an instance, but it still
     * depends on some instance having set baseUrl.
     */
    public static String getLeaveGroupUrl() {
        return baseUrl + "leaveGroup.jsp";
    }

    private String getCheckPayUrl() {
        return baseUrl + "checkPay.jsp";
    }

    private String getLiveBroadcastUrl() {
        return baseUrl + "doLiveBroadcast.jsp";
    }

    private String getUploadGroupBuildingUrl() {
        return baseUrl + "uploadGroupBuilding.jsp";
    }

    private String getUploadGroupJoiningUrl() {
        return baseUrl + "uploadGroupJoining.jsp";
    }

    private String getSharedRouteReviewsUrl() {
        return baseUrl + "getSharedRouteReviews.jsp";
    }

    private String getRenameSharedRouteUrl() {
        return baseUrl + "renameSharedRoute.jsp";
    }

    private String getShareMarkersToGroupUrl() {
        return baseUrl + "shareMarkersToGroup.jsp";
    }

    private String getShareRouteWithGroupUrl() {
        return baseUrl + "shareRouteWithGroup.jsp";
    }

    private String getSharedRoutesUrl() {
        return baseUrl + "getSharedRoutes2.jsp";
    }

    private String getSharedRouteDetailUrl() {
        return baseUrl + "getSharedRouteDetail.jsp";
    }

    private String getStarsReviewsUrl() {
        return baseUrl + "getStarsReviews.jsp";
    }

    private String getUploadGroupRouteReviewUrl() {
        return baseUrl + "uploadGroupRouteReview.jsp";
    }

    private String getUploadGroupRouteStarUrl() {
        return baseUrl + "uploadGroupRouteStar.jsp";
    }

    private String getUploadLivePositionUrl() {
        return baseUrl + "uploadLivePosition.jsp";
    }

    private String getUploadPaymentUrl() {
        return baseUrl + "uploadPayment.jsp";
    }

    private String getUploadRouteToShareUrl() {
        return baseUrl + "uploadRouteToShare.jsp";
    }

    public void fetchQiniuToken() {
        // The host comes from the chinahiking.tokenHost system property, with a built-in default
        // when the property is absent, and is independent of baseUrl; UrlUtils.buildUrl joins it
        // with the fixed page path.
        String url = UrlUtils.buildUrl(System.getProperty("chinahiking.tokenHost", "http://cloud.example"), "/cr/jspp/qiniu/GetQiniuToken.jsp");
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // Explicit GET with no body; the other GET requests in this class get the same method from
        // the Request.Builder default.
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new TokenCallback(this));
    }

    public void checkPay(int what){
        // The device id is upper-cased and prefixed with AI, so an id abc1 is sent as ai=AIABC1,
        // together with the English app name and the version taken from string resources.
        String uniqueId = HikingUtils.getDeviceId(context);
        String url = getCheckPayUrl()
                + "?ai=AI" + uniqueId.toUpperCase() + "&an=" + context.getString(R.string.app_name_en) + "&af=" + context.getString(R.string.app_version);
        // A null bean makes postJson send a plain GET; what is passed on as the mark to
        // JsonResponseCallback so that this reply can be told apart from other postJson replies.
        postJson(url, null, what);
    }

    public void startLiveBroadcast(int broadcastType, String startTime){
        Log.d("ChinaHiking", "Now start/end live broadcast---");
        // Starting and ending share one endpoint and are told apart only by broadcastType in the
        // do parameter, with startTime sent as d.
        String url = getLiveBroadcastUrl() + "?do=" + broadcastType + "&d=" + startTime;
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new BroadcastCallback(this));
    }

    public void downloadSharedRouteDetail(long routeId) {
        // A zero id returns before any request, so no callback runs and the handler receives no
        // message at all.
        if (routeId == 0)
            return;
        String url = getSharedRouteDetailUrl() + "?ri=" + String.valueOf(routeId);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new SharedRouteDetailCallback(this));
    }

    public void downloadSharedRoutes(long groupId, long startTime) {
        // Both values are sent as decimal strings in gi and st; GroupRoutesCallback handles the
        // reply.
        String url = this.getSharedRoutesUrl() + "?gi=" + String.valueOf(groupId) + "&st=" + String.valueOf(startTime);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new GroupRoutesCallback(this));
    }

    public void shareMarkersToGroup(long groupId, String accountId, String nickName) {
        try {
            // URLEncoder turns spaces into plus signs, so "trail walker" is sent as
            // "trail+walker"; UTF-8 is a charset every Java platform must support, so the catch
            // only logs and would leave nickName unencoded.
            nickName = URLEncoder.encode(nickName, "UTF-8");
        }catch(UnsupportedEncodingException e){
            Log.e("ChinaHiking", "UTF-8 is not supported.");
        }
        MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
        // The body is the app-wide MyApplication.markers serialized at the moment of this call, so
        // later changes to that collection do not alter a request that has already been built.
        RequestBody body = RequestBody.create(jsonType, JSON.toJSONString(MyApplication.markers));
        String url = this.getShareMarkersToGroupUrl() + "?gi=" + String.valueOf(groupId) + "&ai=" + accountId + "&nn=" + nickName;
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new ShareMarkersCallback(this));
    }

    public void renameSharedRoute(long routeId, String accountId, String newName, String description, int shareType) {
        try {
            // The three values are encoded one after another into the same variables, which the
            // URL below then uses in place of the raw text.
            newName = URLEncoder.encode(newName, "UTF-8");
            description = URLEncoder.encode(description, "UTF-8");
            accountId = URLEncoder.encode(accountId, "UTF-8");
        }catch(UnsupportedEncodingException e){
            Log.e("ChinaHiking", "UTF-8 is not supported.");
        }
        // The route id goes as ri, the account as im, the new name as nm, the description as dc
        // and the share type as tp; RenameRouteCallback handles the reply.
        String url = this.getRenameSharedRouteUrl() + "?ri=" + String.valueOf(routeId) + "&im=" + accountId + "&nm=" + newName + "&dc=" + description + "&tp=" + shareType;
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new RenameRouteCallback(this));
    }

    public void setHandler(Handler handler){
        this.handler = handler;
    }

    public void uploadGroupBuilding(GroupBean groupBean) {
        // A null bean is dropped silently, with no request, no callback and no handler message;
        // uploadGroupRouteReview, uploadRouteToShare and uploadGroupJoining use the same guard.
        if (groupBean == null)
            return;
        MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
        // fastjson serializes the bean's properties into the JSON body, so all the group data
        // travels in the body and the URL carries no parameters.
        RequestBody body = RequestBody.create(jsonType, JSON.toJSONString(groupBean));
        String url = this.getUploadGroupBuildingUrl();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new GroupCreateCallback(this));
    }

    public void uploadGroupRouteReview(ReviewBean reviewBean) {
        if (reviewBean == null)
            return;
        MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(jsonType, JSON.toJSONString(reviewBean));
        String url = this.getUploadGroupRouteReviewUrl();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new GroupRouteReviewCallback(this));
    }

    public void uploadRouteToShare(SharedRouteBean sharedRouteBean) {
        if (sharedRouteBean == null)
            return;
        MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(jsonType, JSON.toJSONString(sharedRouteBean));
        String url = this.getUploadRouteToShareUrl();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new RouteUploadCallback(this));
    }

    public void uploadLivePosition(String accountId, long broadcastTime, LocationBean lastLocationBean) {
        MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
        // The location travels as the JSON body, while the account id and broadcast time go into
        // the query string as ai and bt.
        RequestBody body = RequestBody.create(jsonType, JSON.toJSONString(lastLocationBean));
        String url = this.getUploadLivePositionUrl() + "?ai=" + accountId + "&bt=" + broadcastTime;
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new LiveBroadcastCallback(this));
    }

    public void postJson(String url, Object bean, int mark) {
        // A URL that is null or shorter than 10 characters is ignored, with no request and no
        // callback, so an empty or unset URL never reaches OkHttp.
        if (url == null || url.length() < 10)
            return ;
        Request request = null;
        // A null bean means a GET with no body; any other bean is serialized by fastjson and sent
        // as a JSON POST.
        if (bean == null) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            request = requestBuilder.build();
        }else{
            MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(jsonType, JSON.toJSONString(bean));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(body);
            request = requestBuilder.build();
        }
        // The callback also receives the URL and the mark, so one callback class can serve every
        // caller of postJson.
        httpClient.newCall(request).enqueue(new JsonResponseCallback(this, url, mark));
    }

    public void uploadPayment(String accountId, String accountName, String versionName, String sku, float price) {
        // The price is formatted by String.valueOf(float), so 1.99f is sent as p=1.99.
        String url = this.getUploadPaymentUrl() + "?ai=" + accountId + "&nm=" + accountName + "&vsn=" + versionName + "&sku=" + sku + "&p=" + String.valueOf(price);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new PaymentUploadCallback(this));
    }

    public String getSessionId() {
        return sessionId;
    }

    public void downloadStarsReviews(long groupId) {
        String url = this.getStarsReviewsUrl() + "?gi=" + String.valueOf(groupId);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new StarsReviewsCallback(this));
    }

    public void downloadSharedRouteReviews(long routeId, long startTime) {
        String url = this.getSharedRouteReviewsUrl() + "?ri=" + String.valueOf(routeId) + "&mt=" + String.valueOf(startTime);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new GroupReviewsCallback(this));
    }

    public void uploadGroupRouteStar(long routeId, String stars, String accountId) {
        // As in downloadSharedRouteDetail, a zero route id sends nothing and produces no handler
        // message.
        if (routeId == 0)
            return;
        // The stars value is passed through as text in st, together with the route id in ri and
        // the account id in ai.
        String url = this.getUploadGroupRouteStarUrl() + "?ri=" + String.valueOf(routeId) + "&st=" + stars + "&ai=" + accountId;
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new GroupRouteStarCallback(this));
    }

    public void uploadGroupJoining(GroupBean groupBean) {
        if (groupBean == null)
            return;
        MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(jsonType, JSON.toJSONString(groupBean));
        String url = this.getUploadGroupJoiningUrl();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new GroupJoinCallback(this));
    }

    public void shareRouteWithGroup(long routeId, long groupId) {
        // Both ids are sent as decimal strings in the query string with no body;
        // ShareRouteCallback handles the reply.
        String url = this.getShareRouteWithGroupUrl() + "?ri=" + String.valueOf(routeId) + "&gi=" + String.valueOf(groupId);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new ShareRouteCallback(this));
    }
}
