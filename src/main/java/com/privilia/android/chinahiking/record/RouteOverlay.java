package com.privilia.android.chinahiking.record;

import android.content.Context;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.MarkerBean;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * A class to manage/arrange the items related to a given FollowedTrack
 * (points, segments, markers) as a group.
 */
public class RouteOverlay {


  private DecimalFormat coordFormat;
  private boolean showCoordinates;
  
  /** The map view with which we are associated.  */
  private AMap   aMap;
  
  /** Database access for routes and markers. */
  private TrackDatabase routeDao;

  /** Keep track of the source type used to create this overlay. */
  private RouteSource source;

  /** Markers added to the map for this route.  */
  private ArrayList<Marker>      markers;

  /** Only one "Polyline" per overlay.  */
  private Polyline          polyline;

  /** List of all the (unfiltered) points.  */
  private ArrayList<LatLng> routePoints;
  
  /** Screen size, used to fit the route into view.  */
  private int width, height;
  
  /**
   * Creates the overlay and adds an empty route polyline to the supplied map.
   *
   * @param context The content context.
   * @param aMap The map to which we'll add our objects.
   * @param db The route database.
   * @param width Screen width
   * @param height Screen height
   */
  RouteOverlay(Context context, AMap aMap, TrackDatabase db, int width, int height) {
	this.aMap = aMap;
    this.routeDao = db;
    // The source is captured once here; load() uses this value even if recordState changes later.
    source = MyApplication.recordState;    
    this.height = height;
    this.width = width;
    
    // Transient data.
    routePoints = null;
    markers = null;
    polyline = null;    
    coordFormat = new DecimalFormat("##0.00000");
    
    int routeColor = HikingUtils.getPrefInt(context, "pref_route_line_color", HikingUtils.BLUE_COLOR);
    showCoordinates = HikingUtils.getDefaultPrefBoolean(context, "pref_latitude_longitude_allowed", false);
	String sWidth = HikingUtils.getDefaultPrefString(context, "pref_route_line_width", "18");
	// 12 is used only if the stored width is not an integer, since the preference itself defaults
	// to "18".
	int iWidth = 12;
	try {
        iWidth =Integer.valueOf(sWidth);
        Log.d("ChinaHiking", "RouteLineWidth:" + iWidth );
    } catch (NumberFormatException e) {
       	Log.e("ChinaHiking", "Exception", e );
    }	
	
    //overlay of the Route polyline and all the points and markers on it.
    polyline = aMap.addPolyline(new PolylineOptions()
    						.color(routeColor)
    						.width(iWidth)
    						.geodesic(true));
  }

  /**
   * Find the bounding box around zero or more points.

   * @param boundsPoints list of points to consider
   * @return the LatLngBounds which will exactly contain the given LatLngs, or null if there are none
   */
  private LatLngBounds computeBounds(ArrayList<LatLng> boundsPoints) {
	  // Returns null for an empty list so the caller skips the camera move.
	  LatLngBounds bounds = null;
	  LatLngBounds.Builder b = new LatLngBounds.Builder();
	  if (boundsPoints.size() > 0) {
	      int point = 0;
	      while (point < boundsPoints.size()) {
	        b.include(boundsPoints.get(point));
	    	  
	        ++point;
	      }
	      bounds = b.build();
	    }
	  
	  return bounds;
  }

  /**
   * Removes all the markers from this overlay (and from the map itself).
   */
  private void removeMarkers() {
    if (markers != null) {
      for (int i=0; i<markers.size(); ++i) {
        markers.get(i).remove();
      }
    }
    // Set to null so loadMarkers builds a fresh list.
    markers = null;
  }

  /**
   * Removes the Polyline from this overlay (and from the map itself).
   */
  private void removePolyline() {
    if (polyline != null) {
      polyline.remove();
      polyline = null;
    }
    routePoints = null;
  }

  /**
   * Creates a map marker for each marker associated with this route.
   */
  private void loadMarkers() {
    ArrayList<MarkerBean> mkList;
	
    // Local markers are chosen by the route's time window, not by a route id.
    switch (source) {
      case LOCAL: {
        long begin = MyApplication.currentRoute.getBeginTime();
        long end = MyApplication.currentRoute.getEndTime();
        mkList = routeDao.getMarkersByTime(begin, end);
        break;
      }
      case SHARED:
      	long sharedrouteId = MyApplication.currentSharedRoute.getSrid();
        mkList = routeDao.getSharedMarkers(sharedrouteId);
    	break;
      default:
        return;
    }

    // With no markers, the markers field is left as it was.
    if (mkList.size() < 1) {
      Log.e("ChinaHiking", "No markers in FollowedTrack");
      return;
    }
    markers = new ArrayList<Marker>(mkList.size());
    
    for (MarkerBean mk : mkList) {
      	double lati = mk.getLatitude();
    	double longi = mk.getLongitude();
        long time = mk.getMakeTime();
    	
        //颜色索引超出范围时用0
        int colorIndex = mk.getColor();
        // An out-of-range color index falls back to the first hue.
        if (colorIndex < 0 || colorIndex >= HikingUtils.MARKER_HUES.length) { colorIndex = 0;}
        Marker m = aMap.addMarker(new MarkerOptions().position(new LatLng(lati, longi))
               .icon(BitmapDescriptorFactory.defaultMarker(HikingUtils.MARKER_HUES[colorIndex]))
               .anchor(0.5f, 0.5f)
               .title(mk.getTitle())
               .snippet(HikingUtils.formatTimestamp(time,
                       16) + HikingUtils.formatLatLng(coordFormat, 
                    		   (float)lati, (float)longi, showCoordinates)));
        markers.add(m);
      
    } 
    
  }
  
  /**
   * Loads the route points into the polyline if there are 2 or more points,
   * and moves the camera so that the whole route is shown.
   */
  private void loadRoutePoints() {

    long routeId;
    //首先取得完整数据轨迹
    switch (source) {
      case LOCAL:
        routeId = MyApplication.currentRoute.getLid();
        routePoints = routeDao.getRouteLatLngs(routeId);
        break;
      case SHARED:
       	routeId = MyApplication.currentSharedRoute.getSrid();
       	// 点以"纬度,经度,纬度,经度..."的形式保存
       	String[] points = routeDao.getSharedRoutePoints(routeId).split(",");
        routePoints = new ArrayList<LatLng>(points.length/2);
       	for(int m=0; m<points.length/2; m++ ) {
       		double latitude = Double.valueOf(points[2*m]);
       		double longtitude = Double.valueOf(points[2*m+1]);
       		routePoints.add(new LatLng(latitude, longtitude));
       	}
    	break;
      default:
        return;
    }
    Log.d("ChinaHiking", "FollowedTrackType:" + source + ", routeId:" + routeId);
    // With fewer than two points, the polyline and camera are left untouched.
    if (routePoints == null || routePoints.size() < 2) {
        Log.e("ChinaHiking", "No Locations in FollowedTrack");
      return;
    } else {
      polyline.setPoints(routePoints);
    
      //调整镜头以显示整条路线
      LatLngBounds nb = computeBounds(routePoints);
      if (null != nb) {
    	  // Fits the route into the screen minus 100 px width and 200 px height, with 20 px
    	  // padding, over 600 ms. For example, 1080x1920 gives 980x1720.
    	  aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(nb, width - 100, height - 200, 20), 600, null);
      }
    }    
  }

  /**
   * Interface to clear everything.
   */
  public void clear() {
    removePolyline();
    removeMarkers();
  }

  /**
   * Interface to load a single polyline, plus all markers.
   */
  public void load() {
    // Points load first and move the camera; markers are added afterwards.
    loadRoutePoints();
    loadMarkers();
  }
}
