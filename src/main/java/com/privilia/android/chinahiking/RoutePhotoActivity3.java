/*
 * Shows one shared hiking route: a header with start time, distance, duration, name, author and
 * description, an AMap map with the route line and markers, and a scrolling strip of photo
 * thumbnails with a full-size photo pager. onCreate takes the route from
 * MyApplication.currentSharedRoute, reads unit and display preferences, and either loads the
 * stored points and photos from TrackDatabase or asks CloudClient to download the route. Later
 * results reach the activity as Handler messages, which handleMessage5 dispatches to redraw the
 * map, reload photos or show errors. Star taps are saved locally at once and sent to the server
 * from onStop. Banner and interstitial ads are used only for old unpaid installs.
 */
package com.privilia.android.chinahiking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.PhotoBean;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.privilia.android.chinahiking.bean.SharedRouteBean;
import com.privilia.android.chinahiking.record.MainActivity4;
import com.privilia.android.chinahiking.record.RouteSource;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RoutePhotoActivity3 extends AppCompatActivity implements
                           View.OnClickListener {
    Activity activity;
    private LayoutInflater inflater;
    RelativeLayout photosLayout;
    LinearLayout routeInfoLayout;
    ViewPager photoPager;
    TextView photoTimeText;
    GridView smallPhotoGrid;
    HorizontalScrollView smallPhotoScroll;
    int smallPhotoSlotWidth;
    private ImageView compassIcon;
    private float compassRotation;
    private ImageView starIcon;
    private TextView starsText;
    private TextView reviewsText;
    private Intent longPressIntent;
    private ViewPager.OnPageChangeListener pageChangeListener;
    
    /**
     * Opened in onCreate and closed in onDestroy; it supplies route points, photos, markers and
     * star updates.
     */
    TrackDatabase routeStore;
    private boolean latLngAllowed;
    /**
     * Created in setupMap only when the map exists; refreshMapOverlays relies on it, so it must
     * run after setupMap has built it.
     */
    private RouteOverlay mapOverlayManager;
    private float density;
    /**
     * Photos of the route, refilled by loadRoutePhotos; photoCount is 0 when the store returns
     * null or an empty list.
     */
    ArrayList<PhotoBean> photos;
    int photoCount;
    /**
     * Index into photos of the photo the map marker follows; -1 means none is selected, and
     * moveToCurrentPhoto then does nothing.
     */
    int currentPhotoIndex;
    /**
     * Both are set to two ninths of the screen width, so thumbnails are square, for example 240 x
     * 240 px on a 1080 px wide screen.
     */
    private int smallPhotoWidth, smallPhotoHeight;
    int photoHeight, photoWidth;
    private int mapHeight, screenWidth;   /** height excludes button bar and indicator bar */
    private String distanceUnitPref, speedUnitPref;
    private float distanceFactor;
    private String distanceUnitLabel, speedUnitLabel;
    private float feetPerMeter;
    private boolean yardsAndMiles;
    private final int initialZoomLevel = 11, zoomStep = 6; 
    private final float defaultScale = 1.0f;
    /**
     * Zoom used on odd presses of the zoom button; even presses use zoomLevel.
     */
    private final int zoomLevelAlt = 9;
    private int zoomToggleCount = 0;
    /**
     * Starts at 15 and is replaced by the camera zoom that message 81 records 800 ms after the
     * route is fitted, so the zoom button can return to the fitted view.
     */
    private float zoomLevel = 15.0f;
    /**
     * Null until message 81 records the camera target; the zoom button then centres on it instead
     * of the current camera target.
     */
    private LatLng myCameraTarget;
    /**
     * myStarred is the state shown now; initialStarred is the state last sent to the server or
     * read in onCreate, and onStop compares the two.
     */
    private boolean myStarred, initialStarred;;
    private long routeSrid;
    private String routeName;
    String routeData;
    private String routeDesc;
    /**
     * The same object as MyApplication.currentSharedRoute, so star counts set here are seen
     * through that shared reference.
     */
    private SharedRouteBean sharedRoute;
    Marker photoMarker;
    private int starCount;
    
    private InterstitialAdHelper interstitialAd;
    private boolean showAds;
    private AdView adView;
   
    private boolean isSatellite;    
    private int routeLineColor, routeLineWidth; 
    private DecimalFormat integerFormat, oneDecimalFormat, twoDecimalFormat,
                          fiveDecimalFormat;
    private ConnectivityManager connectivityManager;  
    private CloudClient cloudService;    
    
    /**
     * Given to CloudClient in onCreate, so its replies are delivered to handleMessage5 on this
     * handler.
     */
    final Handler handler = new ActivityHandler(this);
    /**
     * Holds the activity only weakly, so a queued message does not keep a finished activity
     * reachable; a message that arrives after the activity is collected is logged and dropped.
     */
    private static class ActivityHandler extends Handler {
      private final WeakReference activityRef;
      public ActivityHandler(RoutePhotoActivity3 activity) {
        activityRef = new WeakReference(activity);
      }    
      
      @Override
      public void handleMessage(Message msg) {
          RoutePhotoActivity3 activity = (RoutePhotoActivity3) activityRef.get();
          if(activity != null) {
              activity.handleMessage5(msg);
          }  else
              Log.e("ChinaHiking", "RPA3: WeakReference is GCed====");
      }
    } //-----------ActivityHandler-----------------
    
    /**
     * Dispatches messages by their what code: 69 redraws the map (when it exists) and reloads the
     * photos, 80 handles a download reply, 198 and 199 show error toasts, 81 records the camera's
     * zoom and target, 84 is taken with no action, and any other code is logged.
     */
    private void handleMessage5(Message msg) {
        switch(msg.what) {
             case 69:
                 if(myMap != null)
                     refreshMapOverlays(routeSrid);
                 loadRoutePhotos(routeSrid);  
                 break;
             case 84:
                 break;
             case 80:
                 handleDownloadResponse(msg);
                 break;
             case 198:
                 ToastUtil.showToast(activity, 
                                    R.string.error_parsing_response, 
                                    Toast.LENGTH_SHORT);
                 break;
             case 199:
                 ToastUtil.showToast(activity,
                                    R.string.network_error,
                                    Toast.LENGTH_SHORT);
                 break;
                 
             case 81:
                 if(myMap != null) {
                     // Captured after the camera has settled on the fitted route, so the zoom
                     // button can go back to this view.
                     zoomLevel = myMap.getCameraPosition().zoom;
                     myCameraTarget = myMap.getCameraPosition().target;
                 }
                 break;      
             default:
                 Log.v("ChinaHiking", "Unhandled message: " + msg.what);
                 break;
         }
    }// ---------handleMessage-------------  
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ChinaHiking", "RPA3: onCreate---");
        setContentView(R.layout.activity_route_photo3);
        //----------5.0 status bar color--------
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        activity = this;    
         Resources res= this.getResources();
        inflater = getLayoutInflater();
        connectivityManager = (ConnectivityManager) getSystemService(
                      Context.CONNECTIVITY_SERVICE);
        cloudService = new CloudClient(activity);    
        cloudService.setHandler(handler);
        routeStore = new TrackDatabase(this);
        routeStore.open();
        
        pageChangeListener = new RoutePhotoPageChangeListener(this);
        smallPhotoScroll = (HorizontalScrollView) findViewById(
                                                          R.id.hsvSmallPhoto);
        routeInfoLayout = (LinearLayout) findViewById(R.id.llRouteInfo);
        photosLayout = (RelativeLayout) findViewById(R.id.rlPhotos);
        photosLayout.setVisibility(View.GONE);
        photoTimeText = (TextView) findViewById(R.id.tvPhotoTime);
        photoPager = (ViewPager) findViewById(R.id.vpPhoto);;  
        photoPager.addOnPageChangeListener(pageChangeListener);
        smallPhotoGrid = (GridView) findViewById(R.id.gvPhoto);
        starIcon = (ImageView) findViewById(R.id.ivStar);
        starsText = (TextView) findViewById(R.id.tvStars);
        reviewsText = (TextView) findViewById(R.id.tvReviews);
        compassIcon = (ImageView) findViewById(R.id.ivCompass);

        findViewById(R.id.ibSatellite).setOnClickListener(this);
        findViewById(R.id.ibZoom).setOnClickListener(this);
        findViewById(R.id.btnSwitch).setOnClickListener(this);
        findViewById(R.id.llStar).setOnClickListener(this);
        findViewById(R.id.llReview).setOnClickListener(this);
        MapView aMapView = (MapView) findViewById(R.id.map);    
        // The AMap MapView must receive onCreate before getMap; the map is then tracked in myMap
        // for the rest of the activity.
        aMapView.onCreate(savedInstanceState);
        myMap = aMapView.getMap();

        sharedRoute = MyApplication.currentSharedRoute;
        // With no route in MyApplication, or a route id of -1, the activity finishes before any
        // route data is read.
        if(sharedRoute == null) {
            finish();   
            return;
        } else
            routeSrid = sharedRoute.getSrid();
        if(routeSrid == -1) {
            finish(); 
            return;
        }      
        // No photo is selected until the user picks one.
        currentPhotoIndex = -1;
        routeName = sharedRoute.getRouteName();
        routeDesc = sharedRoute.getRouteDesc();
        long[] timeStamps = new long[2];
        timeStamps[0] = sharedRoute.getBeginTime();
        timeStamps[1] = sharedRoute.getEndTime();
        long shareTime = sharedRoute.getShareTime();
        float distance = sharedRoute.getDistance(); 
        long duration = sharedRoute.getDuration();
        String myName = sharedRoute.getMyName();
        
        integerFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");
        fiveDecimalFormat = new DecimalFormat("##0.00000");
        
        // Must run before formatDistance and setupMap, which use the unit labels and factors it
        // sets.
        loadUnitPreferences();
        
        String distanceStr = formatDistance(distance);
        TextView routeTimeView = (TextView) findViewById(R.id.tvRouteTime);
        // Header line joins the start time, the distance in the user's units and the duration,
        // separated by three spaces.
        routeTimeView.setText(HikingUtils.formatTimestamp(
                                timeStamps[0], 
                                19)
                                + "   "
                                + distanceStr
                                + "   "
                                + HikingUtils.formatDurationHms(duration));
        // Name, author and description views are hidden when their text is null or blank.
        if(routeName == null || "".equals(routeName.trim()))
            findViewById(R.id.tvRouteName).setVisibility(View.GONE);
        else {
            TextView routeNameView = (TextView) findViewById(R.id.tvRouteName);
            routeNameView.setText(routeName);
        }
        
        if(myName == null || "".equals(myName.trim()))
            findViewById(R.id.tvRouteAuthor).setVisibility(View.GONE);
        else {
            TextView routeAuthorView = 
                            (TextView) findViewById(R.id.tvRouteAuthor);
            routeAuthorView.setText(myName);
        }
        if(routeDesc == null || "".equals(routeDesc.trim()))
            findViewById(R.id.tvRouteDesc).setVisibility(View.GONE);
        else {
            TextView routeDescView = (TextView) findViewById(R.id.tvRouteDesc);
            routeDescView.setText(routeDesc);
        } 
        
        // The star state comes from MyApplication, where onClick also stores it, and
        // initialStarred keeps this value for the comparison in onStop.
        myStarred = MyApplication.currentRouteStarred;
        if(myStarred)
            starIcon.setBackgroundResource(R.drawable.redstar_128);
        initialStarred = myStarred;
        starCount = sharedRoute.getStars();
        // A count of 0 leaves the text unset, so no number is shown.
        if(starCount != 0)        
            starsText.setText(String.valueOf(starCount));  
        if(sharedRoute.getReviews() != 0)        
            reviewsText.setText(String.valueOf(sharedRoute.getReviews()));
                               
        // Built once here and reused by the delete menu item, which adds the action type before
        // starting it for result 104.
        longPressIntent = 
                  new Intent(activity, LongPressRouteListActivity.class);
        longPressIntent.putExtra("com.privilia.android.chinahiking."
                                 + "intentExtraName_action", 
                                 "action_longpress_routelist");
        longPressIntent.putExtra("com.privilia.android.chinahiking."
                                 + "intentExtraName_routeName", routeName);
       routeLineWidth = 18;
       String tmpStr = HikingUtils.getDefaultPrefString(this, 
                                       "pref_route_line_width", "18");
       // A preference that is not an integer keeps the default width of 18.
       try {
           routeLineWidth = Integer.valueOf(tmpStr);
       } catch(NumberFormatException e) {
       }    
        
       latLngAllowed = HikingUtils.getDefaultPrefBoolean(
                                      activity,
                                      "pref_latitude_longitude_allowed",
                                      false); 
       isSatellite = HikingUtils.getPrefBoolean(this, "pref_is_satellite",
                      false);                  
       routeLineColor = HikingUtils.getPrefInt(this, "pref_route_line_color",
                             HikingUtils.BLUE_COLOR);   
                   
        //-----------screen & map size setting-----------
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        
        // The map height is the screen height minus 50 dp; loadRoutePhotos later subtracts the
        // thumbnail strip or ad height, and fitCamera uses the result.
        mapHeight = metrics.heightPixels-(int)HikingUtils.scale(density, 50);                
        photoWidth = metrics.widthPixels;
        // Pager photos fill the screen width and the height minus 68 dp.
        photoHeight = metrics.heightPixels - (int) HikingUtils.scale(density, 
                                                                   50 + 18);
        
        smallPhotoWidth = metrics.widthPixels*2/9;
        smallPhotoHeight = smallPhotoWidth;

        findViewById(R.id.llRouteInfo).setOnClickListener(this);
        adView = (AdView) findViewById(R.id.ad);
        // The banner is allowed only for old unpaid installs in portrait orientation;
        // loadRoutePhotos still turns it off when the route has photos.
        if(HikingUtils.isOldUnpaidInstall(this)
             && Math.random() < 1.0
             && res.getConfiguration().orientation 
                  == Configuration.ORIENTATION_PORTRAIT)    //show ads  
            showAds = true;   
        else
            showAds = false;
        routeStore.closeDatabase();
        routeStore = new TrackDatabase(this);
        routeStore.open();
        
        // More than 4 characters means stored points exist, so photos load now and setupMap draws
        // the route; the value "none" shows a toast; anything else starts a download, whose reply
        // returns as message 80.
        routeData = routeStore.getSharedRoutePoints(routeSrid);
       if(routeData.length() > 4) {
            loadRoutePhotos(routeSrid);
       } else {
          if("none".equals(routeData))
              ToastUtil.showToast(activity, "找不到这条路线，请删除。", 1);
          else
              fetchRemoteRoute(routeSrid);
       }//if
       // Runs after loadRoutePhotos, so mapHeight already has the strip or ad height removed when
       // refreshMapOverlays fits the camera.
       setupMap();
       // Interstitial Ad helper
       interstitialAd = null; 
       if(HikingUtils.isOldUnpaidInstall(this)) {
           // The helper is shown in onPause once the activity is finishing.
           interstitialAd = new InterstitialAdHelper(this, 0.5);
       }
    } //----------onCreate()-------------

    /**
    * format distance depending on the user's distance unit preference.
    * 
    * @param distance      in meters
    * @return              the formatted string
    * 
    */
    private String formatDistance(float distance) {
        String distStr;
        if(!"1".equals(distanceUnitPref)) {
           if("2".equals(distanceUnitPref)) {
               if(yardsAndMiles) {
                   // Below one mile, with yards enabled, 1000 m becomes 1000 * 1.0936133 = 1093.6,
                   // shown as "1094yds".
                   if(distance < 1609.34f)
                       distStr = integerFormat.format(distance*1.0936133f)+"yds";
                   else if(distance < 16093.4f)
                       distStr = twoDecimalFormat.format(distance/1000*.621371f)+"mi";
                   else 
                      distStr = oneDecimalFormat.format(distance/1000*.621371f)+"mi";    
               } else {
                    if(distance < 16093.4f)
                       distStr = twoDecimalFormat.format(distance/1000*.621371f)+"mi";
                    else 
                      distStr = oneDecimalFormat.format(distance/1000*.621371f)+"mi";    
                    
               }
           } else if("3".equals(distanceUnitPref)) {
                  // Below 10 nautical miles, two decimals are used: 10000 m gives 10 * 0.5399568,
                  // shown as "5.40nm".
                  if(distance < 18520f)
                       distStr = twoDecimalFormat.format(distance/1000*.5399568f)+"nm";
                  else 
                      distStr = oneDecimalFormat.format(distance/1000*.5399568f)+"nm";  
           } else 
                 distStr = "";
        } else {
            // Metres below 1 km, two decimals below 10 km, one decimal from 10 km up.
            if(distance < 1000)
                distStr = integerFormat.format(distance)+"m";
            else if(distance < 10000)
                distStr = twoDecimalFormat.format(distance/1000)+"km";
            else
                distStr = oneDecimalFormat.format(distance/1000)+"km";
        }
        
        return distStr;
    }// ---------------formatDistance()---------- 
    
    /**
     * Also called again by message 69, which re-reads the photos from the store.
     */
    private void loadRoutePhotos(long routeSrid) {
        photos = routeStore.getSharedPhotos(routeSrid);
        photoCount = (photos==null) ? 0 : photos.size();
       
        // With no photos the thumbnail strip is hidden, and the space may hold a banner ad, which
        // takes another 50 dp from the map height.
        if(photoCount <= 0) {
            smallPhotoScroll.setVisibility(View.GONE);
            if(showAds) {
                 adView.setVisibility(View.VISIBLE);
                 adView.setAdListener(new AdEventListener(this));
                 com.google.android.gms.ads.AdRequest adRequest = 
                            new com.google.android.gms.ads.AdRequest.Builder()
                                                      .build();
                 adView.loadAd(adRequest);
                 Log.d("ChinaHiking", "RPA3: AdViews---");
                 mapHeight -= (int)HikingUtils.scale(density, 50);
              } else {
                 adView.setVisibility(View.GONE); 
                 Log.d("ChinaHiking", "RPA3: No AdViews----");   
              }      
        } else { 
            smallPhotoScroll.setVisibility(View.VISIBLE);
            // Routes with photos never show the banner, and clearing showAds also stops the adView
            // calls in onResume, onPause and onDestroy.
            showAds = false;
            adView.setVisibility(View.GONE);
            Log.d("ChinaHiking", "RPA3: No AdViews----");   
       
            // The map loses the thumbnail strip's height before layoutSmallPhotos sizes the strip.
            mapHeight -= smallPhotoHeight;           
            layoutSmallPhotos();   
             com.squareup.picasso.RequestCreator pRequest = com.squareup.picasso.Picasso.get()
                                       .load(photos.get(0).getPath());
             pRequest.resize(photoWidth, photoHeight);
             pRequest.centerCrop();
             // fetch() downloads the first photo at pager size without showing it anywhere.
             pRequest.fetch();
          PhotoPagerAdapter pAdapter = new PhotoPagerAdapter(
                              R.layout.zoom_image_layout, photos);
        
          photoPager.setAdapter(pAdapter); 
          ThumbnailAdapter sAdapter = new ThumbnailAdapter(photos); 
          smallPhotoGrid.setAdapter(sAdapter);
         
        }//if
    }//--------loadRoutePhotos(routeSrid)--------
    
    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
            final Intent data) {
       // Check which request we're responding to 
        if(requestCode == 112) {
           Log.d("ChinaHiking", "RoutePhoto: returned from subActivity-----");
           if(sharedRoute.getReviews()!=0)
               reviewsText.setText(String.valueOf(sharedRoute.getReviews()));
       } else if(requestCode == 104) { 
           Log.d("ChinaHiking", "RoutePhoto:returned from longpressRoutelist---");
           if(resultCode != RESULT_CANCELED) {
               // From the route-list screen, result code 3 marks this route deleted in its group;
               // if at least one row changed, the activity returns 11 to its caller and finishes.
               if(resultCode == 3) {
                   int deletedNumber = routeStore.markRouteDeletedInGroup(
                                        sharedRoute.getSgid(), routeSrid);
                   if(deletedNumber>0) {
                       ToastUtil.showToast(activity, 
                                  getString(R.string.routeDeleted)+routeName,
                                  Toast.LENGTH_SHORT);
                       Log.d("ChinaHiking", "route name:"+routeName
                                                +","+ String.valueOf(routeSrid) 
                                                + " is deleted!");
                       setResult(11);
                       finish();
                   } else {
                       ToastUtil.showToast(activity, 
                                   getString(R.string.routeNotDeleted)+routeName,
                                   Toast.LENGTH_SHORT);
                       Log.d("ChinaHiking", "route name:"+routeName
                              +","+ String.valueOf(routeSrid) + " is NOT deleted!");   
                   }
               } 
            }
       }
    }//-----------onActivityResult()-------------
    
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route_photo3, menu);
        return true;
    } 
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        switch (item.getItemId()) {
            // The share screen gets the route id through an extra.
            case R.id.miShare:
                Intent shareIntent = new Intent(activity, RouteShareActivity.class);
                shareIntent.putExtra("com.privilia.android.chinahiking.routeSrid", sharedRoute.getSrid());
                startActivity(shareIntent); 
                return true;
            case R.id.miFollow:
                // The record screen reads MyApplication.recordState, so it must be set before that
                // screen starts.
                MyApplication.recordState = RouteSource.SHARED;
                startActivity(new Intent(activity, MainActivity4.class));
                return true;
            case R.id.miDelete:
                // The reply comes back in onActivityResult with request code 104.
                longPressIntent.putExtra(
                        "com.privilia.android.chinahiking.intentExtraName_action_type", 
                        "delete");
                startActivityForResult(longPressIntent, 104);
                return true;
              case R.id.miDeleteFromInternet:
                return true;
            case android.R.id.home:
                 // The Up button returns RESULT_OK, as the back button does.
                 setResult(RESULT_OK);
                 finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    } //---------onOptionsItemSelected()------------
    
    @Override
    public void onBackPressed() {        
        // the result has to be set before the activity finishes
        setResult(RESULT_OK);        
        super.onBackPressed();
    } //------------OnBackPressed()------------
    
    /**
     * Sends a named event to Umeng analytics.
     */
    private void trackEvent(String event_id) {
        MobclickAgent.onEvent(activity, event_id);
    }//----------- trackEvent(event_id)----------
    
    @Override
    public void onStop() {
    	super.onStop(); 
        Log.d("ChinaHiking", "RPA3:onStop---");
        // The server is told only when the final star state differs from the one it was last sent,
        // or seen in onCreate. Starring and then unstarring sends nothing.
        if(myStarred != initialStarred && HikingUtils.isNetworkConnected(connectivityManager)) {
             // initialStarred is updated after the upload, so a later onStop sends nothing unless
             // the state changes again.
             updateStarRecord(routeSrid, myStarred);
             initialStarred = myStarred;
        }
             
       // Removes queued redraw, camera and download messages so they do not run while the activity
       // is stopped.
       handler.removeMessages(69);
       handler.removeMessages(84);       
       handler.removeMessages(81);
       handler.removeMessages(80);          
    } //----onStop---

    @Override
    public void onResume() { 
        super.onResume();     
        // Umeng's onResume and onPause are called as a pair for session tracking.
        MobclickAgent.onResume(activity);
     
        if(showAds)
           adView.resume(); 
        ((MapView) findViewById(R.id.map)).onResume();
            
       trackEvent("resume_view_shared_track");  
        Log.d("ChinaHiking", "RPA3:onResume-----");
    } //--------onResume()-------------
    
    @Override
    public void onPause() {
    	if(showAds)
           adView.pause(); 
        ((MapView) findViewById(R.id.map)).onPause();
        super.onPause();   
        MobclickAgent.onPause(activity);   
        Log.d("ChinaHiking", "RPA3:onPause-----");
        // The interstitial is shown only when leaving the activity for good, not on an ordinary
        // pause.
        if(isFinishing() && interstitialAd != null) {  
            Log.d("ChinaHiking", "display Interstitial Ad-----");
            interstitialAd.show();
        }     
    }//----------onPause()------------

    @Override
    public void onDestroy() {
        if(showAds)
           adView.destroy(); 
        ((MapView) findViewById(R.id.map)).onDestroy();
    	super.onDestroy(); 
        Log.d("ChinaHiking", "RPA3: onDestroy---");
        
        // The listener added in onCreate is removed, and the database opened there is closed.
        photoPager.removeOnPageChangeListener(pageChangeListener);         
        if(routeStore!=null) {
            routeStore.closeDatabase(); 
        }
    }//----------onDestroy()-----------------
    
    private void fetchRemoteRoute(long routeSrid) {
        // With no network nothing is requested and no message arrives, so the map and photos stay
        // empty.
        if(HikingUtils.isNetworkConnected(connectivityManager)) {
            cloudService.downloadSharedRouteDetail(routeSrid);
        }    
    }//-----------fetchRemoteRoute()-----------
    
    private void handleDownloadResponse(Message msg) {
        ResponseBean rspBean = (ResponseBean)msg.obj;
        // Only a reply with error code 0 and at least one record is used: its message is JSON for
        // a SharedRouteBean, which ShareRouteTask handles on a new thread; a reply with zero
        // records is ignored.
        if(rspBean.getErrorCode() == 0) {
            if(rspBean.getRecordsNumber() > 0) {
                SharedRouteBean sBean = JSON.parseObject(rspBean.getMessage(),
                                                  SharedRouteBean.class);
                (new Thread(new ShareRouteTask(this, sBean))).start();
            }
       } else    {
           Log.e("ChinaHiking","Download Error:"+ rspBean.getMessage());
       }             
    }//---------handleDownloadResponse(Message)---------

    /**
     * process redraw AMap
     */
    private void refreshMapOverlays(long routeSrid) {
        mapOverlayManager.parseRoute(routeStore, routeData);
        mapOverlayManager.drawLine(myMap, routeLineColor, routeLineWidth);
        mapOverlayManager.fitCamera(myMap, isSatellite, screenWidth, mapHeight);
        handler.sendEmptyMessageDelayed(81, 800L);
        addMarkers(routeSrid);

    }//--------refreshMapOverlays()---------
    
    /**
     * load markers in the current shared route
     * 
     */
    private void addMarkers(long routeSrid) {
        // Each marker's colour index picks a hue from HikingUtils.MARKER_HUES; an index outside
        // that array falls back to 0. The snippet is the time plus a coordinate text built with
        // the latLngAllowed setting.
        List<MarkerBean> markers = routeStore.getSharedMarkers(routeSrid);
        for(MarkerBean aMarkerBean:markers) { 
                double lat = aMarkerBean.getLatitude();
                double lng = aMarkerBean.getLongitude();
                long time = aMarkerBean.getMakeTime();
                int hue = aMarkerBean.getColor();
                if(hue < 0 || hue >= HikingUtils.MARKER_HUES.length)
                    hue = 0;
                LatLng latLng = new LatLng(lat, lng);
                myMap.addMarker(new MarkerOptions()
								.position(latLng)
			                    .icon(BitmapDescriptorFactory.defaultMarker(HikingUtils.MARKER_HUES[hue]))  //hue Up to 360
			                    .title(aMarkerBean.getTitle())
			                    .snippet(HikingUtils.formatTimestamp(time, 
			                           16) 
			                           + HikingUtils.formatLatLng(fiveDecimalFormat,
			                                          (float) lat, (float) lng,
                                                      latLngAllowed)));
        }
    }//---------addMarkers(long)-------------

    /**
     * initialize AMap
     */
    private void setupMap() {
        // Map buttons are turned off and only gestures and the scale bar are left on, since zoom,
        // satellite and compass are handled by the activity's own views.
        if(myMap != null) {
            UiSettings myUiSettings = myMap.getUiSettings();
            myUiSettings.setZoomControlsEnabled(false);
            myUiSettings.setCompassEnabled(false);
            myUiSettings.setMyLocationButtonEnabled(false);
            myUiSettings.setScrollGesturesEnabled(true);
            myUiSettings.setZoomGesturesEnabled(true);
            myUiSettings.setScaleControlsEnabled(true);      
            //to locate to China when map is launched 
            myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(36.0660, 109.7310), 3));
                    
            // The info window adapter gets the current latitude and longitude setting, read again
            // here just before use.
            setMapListeners();
            latLngAllowed = HikingUtils.getDefaultPrefBoolean(
                                      activity,
                                      "pref_latitude_longitude_allowed",
                                      false); 
            HikingUtils.setInfoWindowAdapter(this, myMap, latLngAllowed);         
            mapOverlayManager = new RouteOverlay(myMap);
            // Must follow loadUnitPreferences, whose factor and labels format the speed on the
            // overlay.
            mapOverlayManager.setSpeedFormat(distanceFactor, speedUnitPref, speedUnitLabel);
            // The route is drawn here only when points already exist; a downloaded route is drawn
            // later through message 69.
            if(routeData != null && routeData.length() > 4)
               refreshMapOverlays(routeSrid);
        } else {
            // Without a map the activity cannot show the route, so it tells the user and finishes.
            Log.e("ChinaHiking", "Google map = null, app will exit------");
            Toast.makeText(activity, "Please upgrade Google Play and Google Map first, "
               + "then try once more.", Toast.LENGTH_LONG).show();
            finish();
		}
    }//-------setupMap()-------------

    /**
    * load unit preferences
    *
    *
    */
    private void loadUnitPreferences() {
        // Both unit preferences default to "1"; any value other than "2" or "3" keeps kilometres,
        // a factor of 1 and km/h.
        distanceUnitPref = HikingUtils.getDefaultPrefString(this, 
                                       "pref_distance_unit", "1");
        speedUnitPref = HikingUtils.getDefaultPrefString(this, 
                         "pref_speed_unit", "1");
        yardsAndMiles = HikingUtils.getDefaultPrefBoolean(this, 
                         "pref_yards_and_miles", false);
        distanceFactor = 1.0f; 
        feetPerMeter = 1.0f;
        distanceUnitLabel = "km";
        if("2".equals(distanceUnitPref)) {
            distanceFactor = 0.621371f; 		//km to mile
            feetPerMeter = 3.28084f;
            distanceUnitLabel = "mi";
        } else if("3".equals(distanceUnitPref)) {  
            distanceFactor = 0.5399568f;   // km to nm
            feetPerMeter = 3.28084f;
            distanceUnitLabel = "nm";
        }
        
        speedUnitLabel = "km/h";
        // Speed pref "2" gives pace labels and any other value gives speed labels, each matched to
        // the distance unit; for example distance "3" gives "min/nm" or "knot".
        if("2".equals(speedUnitPref)) {
            speedUnitLabel = "min/km";
            if("2".equals(distanceUnitPref)) 
                speedUnitLabel = "min/mi";
            else if("3".equals(distanceUnitPref))
                speedUnitLabel = "min/nm";
        } else {
            speedUnitLabel = "km/h";
            if("2".equals(distanceUnitPref))
                speedUnitLabel = "mi/h";
            else if("3".equals(distanceUnitPref))
                speedUnitLabel = "knot";
        } 
     	
    }//---------loadUnitPreferences()------------
    
    /**
    * set listeners for map
    *
    */
    private void setMapListeners() {
      // Marker, info window, map tap and camera change events all go to helper listeners that hold
      // this activity.
      myMap.setOnMarkerClickListener(new PhotoMarkerClickListener(this));       
	  myMap.setOnInfoWindowClickListener(new RoutePhotoInfoWindowClickListener(this));
	  myMap.setOnMapClickListener(new RouteMapClickListener(this));    
      myMap.setOnCameraChangeListener(new RoutePhotoCameraChangeListener(this));  
  }//---------setMapListeners()-------------
 
 /**
  * Caches the ImageView of a reused thumbnail cell so getView does not search for it again.
  */
 class PhotoHolder { 
        ImageView imageView; 
    }
       
  /**
   * Feeds the one-row thumbnail grid; the item id is the position.
   */
  public class ThumbnailAdapter extends BaseAdapter {
        private List<PhotoBean> photos;
        
        public ThumbnailAdapter(List<PhotoBean> photos) {
           this.photos = photos;
        }
        
        public int getCount() {
           return photos.size();
        }
        
        public Object getItem(int item) {
            return photos.get(item);
        }
        
        public long getItemId(int id) {
            return id;
        }
        
        //create a new ImageView for each item referenced by the Adapter
        public View getView(final int pos, View convertView, ViewGroup parent) {
           PhotoHolder holder;
           if(convertView == null) {
              // A new cell is inflated only when there is no recycled view; a recycled cell brings
              // its holder in its tag.
              convertView = inflater.inflate(R.layout.small_photo_wall_layout, null);      
              holder = new PhotoHolder();
              holder.imageView = (ImageView) convertView.findViewById(R.id.ivSmallPhoto);
              convertView.setTag(holder);
	        } else {
	          holder = (PhotoHolder) convertView.getTag();
	        }
                       
           //-------application of Picasso ---------------------
            com.squareup.picasso.RequestCreator pRequest = com.squareup.picasso.Picasso.get()
                                        .load(RoutePhotoActivity3.this.photos.get(pos).getPath());
            pRequest.resize(smallPhotoWidth, smallPhotoHeight);
            // centerInside fits the whole photo inside the square thumbnail.
            pRequest.centerInside();
            pRequest.into(holder.imageView);
             
           return convertView;
        }
    }//-------ThumbnailAdapter----------------
  
     
  //view pager adapter
   class PhotoPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
          private int layoutId;
          private ArrayList<PhotoBean> photos;
          
          public PhotoPagerAdapter(int layoutId, ArrayList<PhotoBean> photos) {
              this.layoutId = layoutId;
              this.photos = photos;
          }
          
           @Override
           public int getCount() {
                return photos.size();
            }
      
           @Override
           public Object instantiateItem(ViewGroup container, int position) {    
                View layout = LayoutInflater.from(activity).inflate(layoutId, null);          
                ZoomImageView imgView = (ZoomImageView) 
                       layout.findViewById(R.id.zoom_image_view);
                //-------application of Picasso -------------
                com.squareup.picasso.RequestCreator pRequest = com.squareup.picasso.Picasso
                                         .get().load( photos.get(position).getPath());
                // RGB_565 and skipping the memory cache in both directions reduce memory use for
                // full-screen photos.
                pRequest.config(Bitmap.Config.RGB_565);
                pRequest.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, com.squareup.picasso.MemoryPolicy.NO_CACHE);
                pRequest.resize(photoWidth, photoHeight);
                pRequest.centerCrop();
                pRequest.into(imgView);
                container.addView(layout);   
                // The page's root layout is itself the key object, so isViewFromObject compares by
                // identity and destroyItem removes it directly.
                return layout;
            }
           @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }  
          @Override
           public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            } 
    }//-------PhotoPagerAdapter----------
    
    /**
    * lay out the thumbnails in a single row; a few thumbnails are centered.
    */
    private void layoutSmallPhotos() {
        // Each grid column takes one thumbnail width plus 6 dp spacing, and the grid width is that
        // slot times the photo count. For example, with 240 px thumbnails and 12 px spacing, 5
        // photos need 1260 px, wider than a 1080 px screen, so the scroll view scrolls.
        int verticalPadding = (int) HikingUtils.scale(density, 12);
        int spacing = (int) HikingUtils.scale(density, 6);
        int columnWidth = smallPhotoWidth;
        smallPhotoSlotWidth = spacing + columnWidth;
        int totalWidth = smallPhotoSlotWidth * photoCount;
        int totalHeight = verticalPadding + smallPhotoHeight;
       
        // Four or fewer thumbnails are centred horizontally in the strip.
        if(photoCount<=4) { //center
           FrameLayout.LayoutParams layoutParams = 
             new FrameLayout.LayoutParams(
                               ViewGroup.LayoutParams.WRAP_CONTENT, 
                               ViewGroup.LayoutParams.WRAP_CONTENT,
                               Gravity.CENTER_HORIZONTAL); 
            View smallPhotoGroup = findViewById(R.id.llSmallPhoto);
            smallPhotoGroup.setLayoutParams(layoutParams);
            }         
        LinearLayout.LayoutParams layoutParams = 
                   new LinearLayout.LayoutParams(totalWidth, totalHeight);
        smallPhotoGrid.setLayoutParams(layoutParams);
		smallPhotoGrid.setColumnWidth(columnWidth);
		smallPhotoGrid.setHorizontalSpacing(spacing);
		smallPhotoGrid.setStretchMode(GridView.NO_STRETCH);
		// One column per photo keeps all thumbnails in a single row.
		smallPhotoGrid.setNumColumns(photoCount);
        smallPhotoGrid.setSelector(new ColorDrawable(Color.GRAY));  
       
       // Taps on thumbnails and touches on the strip go to helper listeners that hold this
       // activity.
       smallPhotoGrid.setOnItemClickListener(new RoutePhotoGridItemClickListener(this)); 
       smallPhotoScroll.setOnTouchListener(new RoutePhotoTouchListener(this));
    }//------layoutSmallPhotos()---------------------
    
    /**
     * Null until onCreate takes the map from the MapView; the handler and click code check it
     * before use.
     */
    private AMap myMap = null; 
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibSatellite:
                 if(myMap != null) {
                     // Only the normal and satellite types swap; any other map type is left as it
                     // is.
                     if(myMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
                         myMap.setMapType(AMap.MAP_TYPE_SATELLITE);                
                     } else if(myMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
                         myMap.setMapType(AMap.MAP_TYPE_NORMAL);  
                     }  
                }
                break;
            case R.id.ibZoom:
                if(myMap != null) {
                    LatLng latlng;
                    if(myCameraTarget == null)
                         latlng = myMap.getCameraPosition().target;
                    else
                         latlng = myCameraTarget;
                    float zoom;
                    // The counter alternates the zoom: the first press gives 9 and the second goes
                    // back to zoomLevel, centred on the recorded target or the current one.
                    if(++zoomToggleCount%2 == 0)
                        zoom = zoomLevel;
                    else 
                        zoom = zoomLevelAlt;
                    myMap.animateCamera(
                             CameraUpdateFactory.newLatLngZoom(latlng,
                                                   zoom));
                 }
                break;
            case R.id.btnSwitch:
              // Hides the full-size photos and brings back the route info and thumbnail strip.
              photosLayout.setVisibility(View.GONE);
              routeInfoLayout.setVisibility(View.VISIBLE);
              smallPhotoScroll.setVisibility(View.VISIBLE);
              break;      
            case R.id.llRouteInfo:
                // Toggles the time line; the description is shown only when the time is visible
                // and the description is not blank.
                int visibility = View.VISIBLE;
                if( findViewById(R.id.tvRouteTime).getVisibility() == visibility) {
                    visibility = View.GONE;
                }
                findViewById(R.id.tvRouteTime).setVisibility(
                                    visibility);
                if(visibility == View.GONE
                   || routeDesc == null 
                   || "".equals(routeDesc.trim()))
                    findViewById(R.id.tvRouteDesc).setVisibility(View.GONE);
                else
                    findViewById(R.id.tvRouteDesc).setVisibility(View.VISIBLE); 
              break;  
           case R.id.llStar:   
               // A tap flips the state and moves the count by one, for example 5 to 6 and back to
               // 5; a count of 0 shows no number. The local store is updated at once, while the
               // server is told in onStop.
               myStarred = !myStarred;               
               if(myStarred) {
                    starIcon.setBackgroundResource(R.drawable.redstar_128);
                    starCount ++;
                    sharedRoute.setStars(starCount);
                    // The starred state is also kept in MyApplication.currentRouteStarred, which onCreate
                    // reads back as the initial state.
                    MyApplication.currentRouteStarred = true;
                } else {
                    starIcon.setBackgroundResource(R.drawable.whitestar_128);
                    starCount --;                  
                    sharedRoute.setStars(starCount);
                    MyApplication.currentRouteStarred = false;
                } 
                starsText.setText(starCount==0 ? "":String.valueOf(starCount));
                routeStore.setStar(routeSrid, myStarred, starCount);
              break;  
              case R.id.llReview:                
                 // Returns with request code 112, which refreshes the review count.
                 Intent reviewPageIntent = 
                       new Intent(activity, RouteReviewActivity.class);
                 startActivityForResult(reviewPageIntent, 112);
              break;  
              default:
              break;
        }
    }//-------onClick(View)---------------------------------
    
    /**
     * moveToCurrentPhoto -- update the current marker and move camera to
     *                       the current photo
     *
     */
    final void moveToCurrentPhoto(){
       // Returns at once while no photo is selected (index -1) or the index is past the end of the
       // list.
       if(currentPhotoIndex<0 || currentPhotoIndex>=photos.size())  //invalid index
           return;
       PhotoBean aPhoto = photos.get(currentPhotoIndex);
       double lat = aPhoto.getLatitude();
       double lng = aPhoto.getLongitude();
       long time = aPhoto.getTakeTime();
       LatLng latlng = new LatLng(lat, lng);
       // One marker with hue 210 is created on first use, then moved and given a new snippet for
       // later photos.
       if(currentMarker == null) {
           if(myMap != null)
              currentMarker = myMap.addMarker(new MarkerOptions()
                                   .position(latlng)
                                   .icon(BitmapDescriptorFactory.defaultMarker(210))
                                   .snippet(HikingUtils.formatTimestamp(time, 
                                           16) 
                                           + HikingUtils.formatLatLng(fiveDecimalFormat,
                                                          (float) lat, (float) lng,
                                                          latLngAllowed)));
       } else {
           // The info window is closed before the move and reopened after, so it shows the new
           // snippet at the new position.
           currentMarker.hideInfoWindow();
           currentMarker.setPosition(latlng);
           currentMarker.setSnippet(HikingUtils.formatTimestamp(time, 
                                           16) 
                                           + HikingUtils.formatLatLng(fiveDecimalFormat,
                                               (float) lat, (float) lng,
                                                latLngAllowed));
           currentMarker.showInfoWindow();       
       }
       if(myMap != null)
            myMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
         
    }//---------/moveToCurrentPhoto()--------
    
    void rotateCompass(float angle) {
        // The compass turns opposite to the given angle: 30 degrees gives 330, and 0 gives 360.
        float new_rotation = 360-angle;
        RotateAnimation anim = new RotateAnimation(
                         compassRotation,      // fromDegrees
                         new_rotation,     // toDegrees
                         Animation.RELATIVE_TO_SELF, 0.5f, // pivotXType, pivotXValue
                         Animation.RELATIVE_TO_SELF, 0.5f);// pivotYType, pivotYValue
        // fillAfter keeps the icon at the end angle, which is saved as the start of the next
        // animation.
        anim.setFillAfter(true);
        compassIcon.startAnimation(anim);  
        compassRotation = new_rotation;  
    }//-----------rotateCompass()-------
     
    /**
    * send data to server to update this route's star
    * 
    * @param srid			route id
    * @param newState		this user's new state of star
    */
    private void updateStarRecord(long srid, boolean newState) {
        // Sends "1" for starred and "-1" for unstarred with this device's id; with no network
        // nothing is sent.
        if(HikingUtils.isNetworkConnected(connectivityManager))   
              cloudService.uploadGroupRouteStar(srid,
                        newState?"1":"-1",
                        HikingUtils.getDeviceId(activity));                                 
    }//---------updateStarRecord(long, boolean)---
    
    /**
     * Created by the first call to moveToCurrentPhoto and reused by later calls.
     */
    private Marker currentMarker = null;   
    
     
}
