package com.privilia.android.chinahiking;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.privilia.android.chinahiking.bean.PhotoBean;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * util class, use static method only
 */
public final class HikingUtils {
	
	/**
	 * Alpha 200 of 255 leaves the red slightly see-through, while BLUE_COLOR is fully opaque.
	 */
	public final static int RED_COLOR=Color.argb(200, 220, 20, 20);
	public final static int BLUE_COLOR=Color.argb(255, 58, 115, 226);
	/**
	 * Hue angles in degrees on the 0 to 360 colour wheel: red, green, blue, magenta and cyan, in
	 * that order.
	 */
	public final static float[] MARKER_HUES={
		0.0f,
		120.0f,
		240.0f,
		300.0f, //equivalent to magenta
		180.0f};

	
	/**
	 * Reads the count from the default preferences as a string. When the value is not an integer,
	 * e.g. "abc", the parse fails silently and 300 is returned.
	 */
	public static int getDisplayNumber(Context context) {
		int routeNumber=300;
		String number=getDefaultPrefString(context, "pref_route_display_number", "300");
		
		if (number != null) {
			try {
				routeNumber=Integer.parseInt(number);
			} catch (NumberFormatException nfe){
				//do not handle
			}
		}
		Log.i("ChinaHiking", "GP:Route Review number:"+routeNumber);
		return routeNumber;
	}
	
	//replaces quotes with '`' and line breaks with spaces
	public static String sanitize(String name) {
		// Trimming runs first, so a trailing line break is removed rather than turned into a
		// space: "It's \"x\"\n" becomes "It`s `x`". A null name throws NullPointerException.
		return name.trim().replace('\'', '`').replace('"', '`').replace('\n', ' ').replace('\r', ' ');
	}
	
	public static String formatTimestamp(long timestampMillis,int timeLength) {
		// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f..." in the default time zone. timeLength
		// 0 returns all of it and 16 keeps "yyyy-mm-dd hh:mm". A length past the string's end
		// throws StringIndexOutOfBoundsException.
		if(timeLength==0) return new Timestamp(timestampMillis).toString();
		else return new Timestamp(timestampMillis).toString().substring(0,timeLength);
	}
	
	//relaxNoData: time only for today, prefix+time for yesterday, no year for the current year
	public static String formatTimestampRelative(long timestampMillis,int timeLength,
			boolean relaxNoData,String prefix) {
		
		// Below 12 characters there is no time part to show on its own, so the plain prefix is
		// returned. The same happens when relaxNoData is false.
		if(timeLength<12 || !relaxNoData)
			return new Timestamp(timestampMillis).toString().substring(0,timeLength);
			
		// Today, yesterday and the timestamp are all cut to the same length, so that their first
		// 10 characters, the date, compare directly.
		long now=System.currentTimeMillis();
		String strNow=new Timestamp(now).toString().substring(0,timeLength);
		long oneDayMillis=3600000L * 24;//25 for DST, does not matter
		String strYesterday=new Timestamp(now-oneDayMillis).toString().substring(0,timeLength);
		String strO=new Timestamp(timestampMillis).toString().substring(0,timeLength);
		// With timeLength 16, a timestamp from today gives "hh:mm" and one from yesterday gives
		// prefix+"hh:mm". One from earlier this year gives "mm-dd hh:mm", and one from another
		// year gives the full "yyyy-mm-dd hh:mm".
		if(strNow.substring(0,10).equals(strO.substring(0,10)))//same day
			return strO.substring(11,timeLength);
		else if(strYesterday.substring(0,10).equals(strO.substring(0,10)))//yesterday
			return prefix+strO.substring(11,timeLength);
		else {
			// The first five characters are "yyyy-", so equal prefixes mean the same year.
			if(strNow.substring(0,5).equals(strO.substring(0,5)))//the same year without year
				return strO.substring(5,timeLength);//without year
			else return strO;
		}
	}
	
	/**
	 * Returns false for a null context, when there is no active network, or when the active
	 * network is not Wi-Fi. Otherwise its availability decides.
	 */
	public static final boolean isOnWifi(Context context) {
		if(context==null) return false;
		NetworkInfo info=
			((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    
		if (info != null && info.getType()==ConnectivityManager.TYPE_WIFI) {
			return info.isAvailable();
	      }
		return false;
	}
	
	/**
	 * Unlike isOnWifi, this accepts any network type and asks whether it is connected, not merely
	 * available.
	 */
	public static final boolean isOnline(Context context) {
         ConnectivityManager connMgr=
	        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
   
	     return connMgr != null &&
	            connMgr.getActiveNetworkInfo() != null &&
	            connMgr.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * Writes to the default shared preferences, not the named file used by setPrefBoolean. commit
	 * writes synchronously and its result is ignored.
	 */
	public static final void setDefaultPrefBoolean(Context context, String key, boolean value) {
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor= preferences.edit();
	    editor.putBoolean(key, value);
	    editor.commit();
	}
	
	public static final void setDefaultPrefString(Context context, String key, String value) {
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor= preferences.edit();
	    editor.putString(key, value);
	    editor.commit();
	}
	
	/**
	 * Reads from the default shared preferences, and a missing key yields defValue.
	 */
	public static final boolean getDefaultPrefBoolean(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}
	
	//date time like 2012-11-05 07:15:20, single digit fields get a leading zero
	public static long parseDateToMillis(String strDateTime) {
		// A 19-character input is taken as already padded and gets nine zero nanosecond digits.
		// Any other input is split on '-', ':' and spaces into six fields, and each single-digit
		// field is padded: "2012-1-5 7:15:20" becomes "2012-01-05 07:15:20.000000000". Fewer than
		// six fields, or a value Timestamp.valueOf rejects, is logged and gives 0L. Parsing uses
		// the default time zone.
		try {
			try {
				Timestamp ts;
				if(strDateTime.length()==19)
					ts=Timestamp.valueOf(strDateTime+".000000000");
				else {
					String[] parts=strDateTime.replace('-', ' ').replace(':', ' ').split(" ");
					ts=Timestamp.valueOf(new StringBuilder().append(parts[0]).append("-")
							.append(parts[1].length()==1?"0":"").append(parts[1]).append("-")
							.append(parts[2].length()==1?"0":"").append(parts[2]).append(" ")
							.append(parts[3].length()==1?"0":"").append(parts[3]).append(":")
							.append(parts[4].length()==1?"0":"").append(parts[4]).append(":")
							.append(parts[5].length()==1?"0":"").append(parts[5]).append(".000000000").toString());
				}
				return ts.getTime();
			}catch(Exception he) {
				Log.e("ChinaHiking", "DateString Exception.", he);
				
				return 0L;		
			}
		}catch(Throwable t) {
			//do not handle
		}
		return 0L;
	}
	
	/**
	 * Chinese maps to "cn" only for exactly Locale.CHINA (zh_CN). Every other Chinese locale,
	 * including zh_TW, zh_HK and plain zh, gives "tw". Languages not listed fall back to "en".
	 */
	public static String getLanguageCode() {
		Locale lc=Locale.getDefault();
		String lang=lc.getLanguage();
		if("zh".equals(lang)) { 
			if(Locale.CHINA.equals(lc))
			  return "cn";
			else
			  return "tw";
		}
		else if("en".equals(lang))
			return "en";
		else if("ja".equals(lang))
			return "ja";
		else if("es".equals(lang))
			return "es"; //西班牙
		else if("pt".equals(lang))
			return "pt";
		else if("ko".equals(lang))
			return "ko";
		else if("ja".equals(lang))
			return "ja";
		else if("ru".equals(lang))
			return "ru";
		else if("de".equals(lang))
			return "de";
		else
			return "en";
	}
	
	/**
	 * Default-preferences counterpart of getPrefString, reading a different store.
	 */
	public static final String getDefaultPrefString(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}
	
	/**
	 * Same test as isOnline, for callers that already hold a ConnectivityManager. A null manager
	 * gives false.
	 */
	public static final boolean isNetworkConnected(ConnectivityManager connMgr) {
			return (connMgr != null &&
			            connMgr.getActiveNetworkInfo() != null &&
			            connMgr.getActiveNetworkInfo().isConnected());
	}
	
    //Vincenty inverse formula on the WGS84 ellipsoid, result in meters
    public static float distanceMeters(double lat1, double lng1, double lat2, double lng2) {

        // 0.017453292519943295 is π/180 and turns degrees into radians. u1 and u2 are the reduced
        // latitudes of the formula.
        double u1 = Math.atan(Math.tan(lat1 * 0.017453292519943295) * 0.996647189328169);
        double u2 = Math.atan(0.996647189328169 * Math.tan(lat2 * 0.017453292519943295));
        double cosU1 = Math.cos(u1);
        double cosU2 = Math.cos(u2);
        double sinU1 = Math.sin(u1);
        double sinU2 = Math.sin(u2);
        double cosU1cosU2 = cosU1 * cosU2;
        double sinU1sinU2 = sinU1 * sinU2;

        // lambda starts as the longitude difference and is refined each round until it settles.
        double lngDiff = 0.017453292519943295 * lng2 - lng1 * 0.017453292519943295;
        double lambda = lngDiff;

        double bigA = 0.0;
        double sigma = 0.0;
        double deltaSigma = 0.0;
        // The loop runs at most 20 rounds. If lambda has not settled by then, the last round's
        // bigA, sigma and deltaSigma give the result.
        for (int iter = 0; iter < 20; iter++) {
            double cosLambda = Math.cos(lambda);
            double sinLambda = Math.sin(lambda);
            double t1 = cosU2 * sinLambda;
            double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            double sinSigma = Math.sqrt(t1 * t1 + t2 * t2);
            double cosSigma = cosLambda * cosU1cosU2 + sinU1sinU2;
            sigma = Math.atan2(sinSigma, cosSigma);
            // Coincident points give sinSigma 0. The guard avoids dividing by zero, and the
            // distance comes out as 0 meters.
            double sinAlpha = (sinSigma == 0.0) ? 0.0 : sinLambda * cosU1cosU2 / sinSigma;
            double cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
            // cosSqAlpha is 0 for a line along the equator, so the formula sets cos2SM to 0 there
            // instead of dividing.
            double cos2SM = (cosSqAlpha == 0.0) ? 0.0 : cosSigma - sinU1sinU2 * 2.0 / cosSqAlpha;

            double uSquared = 0.006739496756586903 * cosSqAlpha;
            bigA = uSquared / 16384.0 * (((320.0 - 175.0 * uSquared) * uSquared + -768.0) * uSquared + 4096.0) + 1.0;
            double bigB = uSquared / 1024.0 * (uSquared * ((74.0 - 47.0 * uSquared) * uSquared + -128.0) + 256.0);
            double bigC = 0.00020955066698943685 * cosSqAlpha * ((4.0 - cosSqAlpha * 3.0) * 0.0033528106718309896 + 4.0);
            double cos2SMSq = cos2SM * cos2SM;
            deltaSigma = bigB * sinSigma * (cos2SM + bigB / 4.0
                    * ((cos2SMSq * 2.0 + -1.0) * cosSigma
                    - bigB / 6.0 * cos2SM * (sinSigma * 4.0 * sinSigma + -3.0) * (cos2SMSq * 4.0 + -3.0)));
            double lambdaNew = lngDiff + (1.0 - bigC) * 0.0033528106718309896 * sinAlpha
                    * (sigma + sinSigma * bigC * (cos2SM + bigC * cosSigma * (2.0 * cos2SM * cos2SM + -1.0)));

            // A relative change under 1e-12 ends the loop. When lambdaNew is 0, as for two points
            // on one meridian, the quotient is NaN and the test fails. All 20 rounds then run with
            // unchanged values.
            if (Math.abs((lambdaNew - lambda) / lambdaNew) < 1e-12) break;
            lambda = lambdaNew;
        }

        // Final step of the formula, distance = 6356752.3142 · A · (σ − Δσ), narrowed to float.
        return (float) (6356752.3142 * bigA * (sigma - deltaSigma));
    }
    
    
    
    public static String getBaseUrl(Context context){
    	// The host comes from the system property "chinahiking.cloudHost" when it is set, and from
    	// the default otherwise.
    	String googleStorageHost=System.getProperty("chinahiking.cloudHost", "tracks.example");
    	return "http://" + googleStorageHost + "/cr/jspp/";
      
    }
    
    //Share url will like this: "http://host/?d=xxxxi"(xxxx is track id in hex, i is a check digit in hex)
    public static String buildShareUrl(long trackId) {
    	// Zero or negative ids give an empty string instead of a URL.
    	if(trackId<=0L) return "";
		// Check digit trace for 1234: the loop adds 4, 3 and 2 (sum 9) and leaves tempId 1. Then
		// random = 9 + 9 + 1 = 19, and 19 % 16 = 3. The hex of 1234 is "4d2", so the URL ends
		// "?d=4d23". The digit sum uses the int cast of the id, while the hex part uses the full
		// long.
		int id=(int)trackId;

		int random = 0;
		int tempId = id;
		while (tempId >= 10) {
			random += tempId % 10;
			tempId = tempId / 10;
		}
		random += 9 + tempId;
		random = random % 16;

		return new StringBuilder(50).append("http://").append("tracks.example")
		.append("/?d=").append(Long.toHexString(trackId)).append(Integer.toHexString(random)).toString();
    	
    }
    
    
    //PRECONDITION:NON NULL arguments
    public static int[] countFilteredPhotos(ContentResolver cr,TrackDatabase db,long from, long end) {
    	// Counts images whose DATE_TAKEN lies in [from, end) and returns {total, shared}. A null
    	// cursor yields {0, 0}. The bounds are concatenated into the selection as numbers.
    	String[] columns = {MediaStore.Images.Media._ID,
    			MediaStore.Images.Media.DATA};
    	
        int total=0;	
    	int favCount=0;
        String whereCl= " " + MediaStore.Images.Media.DATE_TAKEN + ">= " + from +
                " and " + MediaStore.Images.Media.DATE_TAKEN + "< " +
                end;

        String orderBy = " " + MediaStore.Images.Media.DATE_TAKEN + " ASC";

        Cursor imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  
                columns, whereCl, null, orderBy);

        
        if(imageCursor!=null) {
        	int path = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        	// The flag is read once per call, so a change made during the loop does not affect
        	// this count.
        	boolean dcimOnly=MyApplication.dcimInPhotoPath;
        	
        	while(imageCursor.moveToNext()) {
        		String imgPath=imageCursor.getString(path);
				
        		// With pref_dcim_in_photo_path on, only paths containing DCIM count, toward both
        		// total and the shared count.
        		if(dcimOnly) {
        			// The DCIM match is a case-sensitive substring test anywhere in the path.
        			if(imgPath.contains("DCIM"))
        				total++;
        			else
        				continue;
        		} else total++;
        		
        	    // Only images that passed the DCIM filter are looked up, so the shared count never
        	    // exceeds total.
        	    if(db.isPhotoShared(imgPath)) favCount++;
        	}
        	
        	imageCursor.close();
        }
        int[] numbers={total,favCount};
        return numbers;
    }
    
    /**
     * Lists images whose DATE_TAKEN lies in [from, end), oldest first. Returns null, not an empty
     * list, when the cursor is null, the cursor is empty, or the DCIM setting filters out every
     * row.
     */
    public static ArrayList<PhotoBean> queryPhotos(ContentResolver cr, long from, long end) {
    	String[] columns = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATA,MediaStore.Images.ImageColumns.ORIENTATION};
        
        String selection1 = " " + MediaStore.Images.ImageColumns.DATE_TAKEN + ">= " + from +
                " and " + MediaStore.Images.ImageColumns.DATE_TAKEN + "< " +
                end;

        String orderBy = " " + MediaStore.Images.Media.DATE_TAKEN + " ASC";

        Cursor imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  
                columns, selection1, null, orderBy);
        
        if (imageCursor != null && imageCursor.getCount() != 0) {
        	int path = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        	int date = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
        	int imageId = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
        	int orientation = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
        	boolean dcimOnly=MyApplication.dcimInPhotoPath;
        	ArrayList<PhotoBean> list = new ArrayList<PhotoBean>();
        	while(imageCursor.moveToNext()) {
        		long d=imageCursor.getLong(date);
				String imgPath=imageCursor.getString(path);
				
        		if(dcimOnly) {
        			if(imgPath.contains("DCIM"))
        				list.add(new PhotoBean(imageCursor.getLong(imageId),imageCursor.getInt(orientation),0,0,
        					    imgPath,d));
        			else
        				continue;
        		}
        		else
        		list.add(new PhotoBean(imageCursor.getLong(imageId),imageCursor.getInt(orientation),0,0,
        				imgPath,d));
        	}
        	imageCursor.close();
        	if(list.size()<1) return null;
        	else return list;
        }
		else {
			if(imageCursor != null) imageCursor.close();
			return null;
		}
    }
    
    /**
     * Like queryPhotos, but keeps only images that db reports as shared. When rows exist but none
     * is shared, it returns an empty list. null still means a null or empty cursor.
     */
    public static ArrayList<PhotoBean> queryFilteredPhotos(ContentResolver cr,TrackDatabase db, long from, long end) {
    	String[] columns = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATA,MediaStore.Images.ImageColumns.ORIENTATION};
        
        String selection1 = " " + MediaStore.Images.ImageColumns.DATE_TAKEN + ">= " + from +
                " and " + MediaStore.Images.ImageColumns.DATE_TAKEN + "< " +
                end;

        String orderBy = " " + MediaStore.Images.Media.DATE_TAKEN + " ASC";

        Cursor imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  
                columns, selection1, null, orderBy);
        
        
        if (imageCursor != null && imageCursor.getCount() != 0) {
        	int path = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        	int date = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
        	int imageId = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
        	int orientation = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
        	boolean dcimOnly=MyApplication.dcimInPhotoPath;
        	ArrayList<PhotoBean> list = new ArrayList<PhotoBean>();
        	while(imageCursor.moveToNext()) {
        	    long d=imageCursor.getLong(date);
				String imgPath=imageCursor.getString(path);
			
        		if(dcimOnly && !imgPath.contains("DCIM"))
				    continue;
			
        		if(db.isPhotoShared(imgPath))
					list.add(new PhotoBean(imageCursor.getLong(imageId),imageCursor.getInt(orientation),0,0,
							imgPath,d));
        	}
        	imageCursor.close();
			return list;
		}
		else {
			if(imageCursor != null) imageCursor.close();
			return null;
		}
    }
    
    /**
     * Rotates around the centre into a new filtered bitmap. When a different bitmap comes back,
     * the input is recycled, so callers must use only the returned one. On any failure the input
     * is returned unrotated and not recycled. Rotation 0 returns it untouched.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
    	if (rotation != 0) {

			Matrix matrix = new Matrix();
			matrix.setRotate(rotation, (float) bitmap.getWidth() * 0.5F,
					(float) bitmap.getHeight() * 0.5F);

			Bitmap newBitmap = null;

			try {
				newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				if (newBitmap != bitmap) {
					bitmap.recycle();
				}
			} catch (Throwable t) {
				Log.d("ChinaHiking", "Failed to rotate thumbnail");
				return bitmap;//do not rotate
			}

			return newBitmap;
		}
    	return bitmap;
    }
    
    /**
     * Multiplies by density: 10 at density 1.5 gives 15.0.
     */
    public static float scale(float density, int pixels) {
        return pixels * density;
    }
    
    /**
     * Formats hours and minutes only, as "hh:mm". For 3725000 ms: 3725 s is 62 minutes, so 1 hour
     * and 2 minutes, giving "01:02". Under one second gives "", and hours of 100 or more print all
     * their digits.
     */
    public static String formatElapsed(long elapsedMillis) {
		if (elapsedMillis < 1000) return "";
		
		long allSeconds=elapsedMillis/1000;
		
		long min = allSeconds / 60;
		long hours = min / 60;
		min = min - (hours * 60);
		long secs = allSeconds % 60;//left seconds
		
		String strSec=Long.toString(secs);
		if(strSec.length()<2) strSec="0"+strSec; 
		strSec=":"+strSec;
		
		String strMin=Long.toString(min);
		if(strMin.length()<2) strMin="0"+strMin;
		String strHour=Long.toString(hours);
		if(strHour.length()<2) strHour="0"+strHour;
		
		return strHour + ":" + strMin;
	}
    
    /**
     * Same split as formatElapsed with seconds added: 3725000 ms gives "01:02:05". Under one
     * second still gives "" rather than zeros.
     */
    public static String formatDurationHms(long elapsedMillis) {
		if (elapsedMillis < 1000) return "";//"00:00:00"
		
		long allSeconds=elapsedMillis/1000;
		
		long min = allSeconds / 60;
		long hours = min / 60;
		min = min - (hours * 60);
		long secs = allSeconds % 60;//left seconds
		
		String strSec=Long.toString(secs);
		if(strSec.length()<2) strSec="0"+strSec;
		
		String strMin=Long.toString(min);
		if(strMin.length()<2) strMin="0"+strMin;
		String strHour=Long.toString(hours);
		if(strHour.length()<2) strHour="0"+strHour;
		
		return strHour + ":" + strMin+ ":" + strSec;
	}
	
	/**
	 * Takes seconds, not milliseconds, and always pads each field to two digits: 3725 gives
	 * "01:02:05". Unlike formatDurationHms, 0 gives "00:00:00".
	 */
	public static String formatDuration(int durationSeconds) {
		String result="";
		
		int hours=durationSeconds/3600;
		int minutes=(durationSeconds%3600)/60;
		int seconds=(durationSeconds%3600)%60;
		if(hours>=10) result=new StringBuilder().append(result).append(hours).toString();
		else result=new StringBuilder().append(result).append("0").append(hours).toString();
		result=new StringBuilder().append(result).append(":").toString();
		    
		if(minutes<10) result=new StringBuilder().append(result).append("0").toString();
		result =new StringBuilder().append(result).append(minutes).append(":").toString();
		
	    if(seconds<10) result=new StringBuilder().append(result).append("0").toString();
	    result =new StringBuilder().append(result).append(seconds).toString();
		
		return result;
	}
	
	/**
	 * The get/setPref* methods share the private file "com.privilia.android.chinahiking.prefs"
	 * (mode 0 is MODE_PRIVATE), which is separate from the default preferences. Reading a key that
	 * was stored with another type throws ClassCastException.
	 */
	public static final float getPrefFloat(Context context, String key, float defValue) {
		return context.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0).getFloat(key, defValue);
	}
	
	public static final int getPrefInt(Context context, String key, int defValue) {
		return context.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0).getInt(key, defValue);
	}
	
	public static final long getPrefLong(Context context, String key, long defValue) {
		return context.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0).getLong(key, defValue);
	}
	
	public static final String getPrefString(Context context, String key, String defValue) {
		return context.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0).getString(key, defValue);
	}
	
	public static final boolean getPrefBoolean(Context context, String key, boolean defValue) {
		return context.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0).getBoolean(key, defValue);
	}
	
	/**
	 * commit writes synchronously on the calling thread, and its boolean result is dropped.
	 */
	public static final void setPrefFloat(Context context, String key, float value) {
		SharedPreferences.Editor editor=context.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0).edit();
		editor.putFloat(key, value);
		editor.commit();
	}
	
	public static final void setPrefInt(Context context, String key, int value) {
		SharedPreferences.Editor editor=context.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0).edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static final void setPrefLong(Context context, String key, long value) {
		SharedPreferences.Editor editor=context.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0).edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static final void setPrefString(Context context, String key, String value) {
		SharedPreferences.Editor editor=context.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0).edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static final void setPrefBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor editor=context.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	//route index chosen from the average value
	public static int getRouteIndex(float avg) {
		// The thresholds step at 6, 30 and 150: avg 5.9 gives 0, 29.9 gives 6, 149 gives 9, and
		// 150 or more gives 11. NaN fails every comparison and also gives 11.
		if(avg<6.0f) {
			Log.d("ChinaHiking", "Avg:"+avg+", routeIndex:0");
			return 0;
		}
		if(avg<30.0f) {
			Log.d("ChinaHiking", "Avg:"+avg+", routeIndex:6");
			return 6;
		}
		if(avg<150.0f) {
			Log.d("ChinaHiking", "Avg:"+avg+", routeIndex:9");
			return 9;
		}
		Log.d("ChinaHiking", "Avg:"+avg+", routeIndex:11");
		return 11;
	}
	
	/**
	 * Counts images whose DATE_TAKEN lies in [from, end). A null cursor gives 0.
	 */
	public static int getPhotoNumbers(ContentResolver cr, long from, long end) {
		long start=System.currentTimeMillis();
		Uri uri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] columns={MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
		int count=0;
		String whereCl=" " + MediaStore.Images.Media.DATE_TAKEN + ">= " + from +
				" and " + MediaStore.Images.Media.DATE_TAKEN + "< " + end;
		Cursor imageCursor=cr.query(uri, columns, whereCl, null, null);
		if(imageCursor==null) return 0;
		
		// With pref_dcim_in_photo_path off, the row count is the answer. With it on, each path is read and
		// only DCIM paths count, as in countFilteredPhotos.
		if(!MyApplication.dcimInPhotoPath) {
			// getCount avoids walking the rows when no path filter is needed.
			int total=imageCursor.getCount();
			imageCursor.close();
			Log.d("ChinaHiking", "getPhotoNumbers-1:"+(System.currentTimeMillis()-start)+"ms");
			return total;
		}
		
		int path=imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		while(imageCursor.moveToNext()) {
			if(imageCursor.getString(path).contains("DCIM")) count++;
		}
		imageCursor.close();
		Log.d("ChinaHiking", "getPhotoNumbers-2:"+(System.currentTimeMillis()-start)+"ms");
		return count;
	}
	
	//android id padded with zeros to 16 characters, upper case
	public static String getDeviceId(Context context) {
		// A null ANDROID_ID concatenates as "null", giving "NULL000000000000". Longer ids are cut
		// to their first 16 characters.
		return (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)+"0000000000000000")
				.substring(0,16).toUpperCase(Locale.US);
	}
	
	//first two characters of a province name, three for 黑龙江 and 内蒙古
	public static String shortenProvince(String province) {
		// Null, empty or blank input gives "". Names of one or two characters come back unchanged.
		if(province==null || province.trim().equals("")) return "";
		if(province.length()<=2) return province;
		// The two escaped prefixes keep three characters instead of two.
		if(province.startsWith("\u9ed1\u9f99\u6c5f")) return "\u9ed1\u9f99\u6c5f";
		if(province.startsWith("\u5185\u8499\u53e4")) return "\u5185\u8499\u53e4";
		return province.substring(0,2);
	}
	
	public static String formatLatLng(DecimalFormat df, double lat, double lng, boolean show) {
		// The leading newline lets callers append the coordinates as a new line of existing text.
		// show false gives "".
		return show ? "\nlat/lng: "+df.format(lat)+", "+df.format(lng) : "";
	}
	
	public static String formatLatLng(DecimalFormat df, LatLng latLng, boolean show) {
		return show ? "\nlat/lng: "+df.format(latLng.latitude)+", "+df.format(latLng.longitude) : "";
	}
	
	/**
	 * Also stores location.getTime() under "ROUTE_REVIEW_DAYS". The coordinates are narrowed to
	 * float; near longitude 116 that resolves to about 0.0000076 degrees, under a metre.
	 */
	public static final void saveCurrentPosition(Context context, Location location) {
		SharedPreferences.Editor editor=context.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0).edit();
		editor.putLong("ROUTE_REVIEW_DAYS", location.getTime());
		editor.putFloat("CURRENT_POSITION_LATITUDE", (float)location.getLatitude());
		editor.putFloat("CURRENT_POSITION_LONGITUDE", (float)location.getLongitude());
		editor.commit();
	}
	
	public static void setInfoWindowAdapter(Context context, AMap map, boolean enabled) {
		// A null map is ignored. Otherwise each call installs a fresh MarkerInfoAdapter.
		if(map==null) return;
		map.setInfoWindowAdapter(new MarkerInfoAdapter(context));
	}
	
	/**
	 * Values up to 0.1 give 0. Values below 8 grow by half and larger ones by a fifth, then the
	 * result is truncated: 5 gives 7 and 10 gives 12.
	 */
	public static int enlarge(float value) {
		if(value>0.1f) {
			double d=value;
			double factor;
			if(value<8.0f) factor=1.5;
			else factor=1.2;
			return (int)(d*factor);
		}
		return 0;
	}
	
	//"yyyy-ww" to the next week, week number padded to two digits
	public static String getWeekPlus1(String week) {
		// "2013-09" gives "2013-10". The year never changes, so "2013-52" gives "2013-53". Input
		// without exactly one '-', or with a non-numeric week, comes back unchanged.
		String[] parts=week.split("-");
		if(parts.length!=2) return week;
		int weekNo;
		try {
			weekNo=Integer.valueOf(parts[1]);
		} catch(NumberFormatException nfe) {
			Log.e("ChinaHiking", "getWeekPlus1:NumberFormatException:", nfe);
			return week;
		}
		int next=weekNo+1;
		return new StringBuilder().append(parts[0]).append(next<10 ? "-0" : "-").append(String.valueOf(next)).toString();
	}
	
	//not paid and installed more than 3650 days ago
	public static boolean isOldUnpaidInstall(Context context) {
		// Paid users are never counted as old. With no stored install time, the default 0 makes
		// any current time exceed the limit.
		if(isPaidNoAds(context)) return false;
		long installTime=getPrefLong(context, "APP_INSTALL_TIME", 0L);
		return System.currentTimeMillis() > installTime+315360000000L;
	}
	
	public static boolean isPaidNoAds(Context context) {
		// True only when the stored value exceeds 3600000. A missing key reads as 0 and gives
		// false.
		return getPrefLong(context, "PREF_TIME_PAID_NOADS_SERVICE", 0L) > 3600000L;
	}
	
	//60 days after install, and past both the fixed date and the stored deadline
	public static boolean isPastDeadline(Context context) {
		// All three limits must be passed. A missing install time or PREFS_DEADLINE defaults to 0
		// and so sets no limit.
		long installTime=getPrefLong(context, "APP_INSTALL_TIME", 0L);
		long now=System.currentTimeMillis();
		return now>=installTime+5184000000L && now>=parseDateToMillis("2019-10-10")
				&& now>=getPrefLong(context, "PREFS_DEADLINE", 0L);
	}
	
	/**
	 * Keeps the default locale's country and variant but switches the language to English. The
	 * configuration of this context's Resources is updated in place.
	 */
	public static void forceEnglish(Context context) {
		Resources res=context.getResources();
		Configuration config=res.getConfiguration();
		Locale lc=Locale.getDefault();
		config.locale=new Locale("en", lc.getCountry(), lc.getVariant());
		Log.d("ChinaHiking", "-----always English:en,"+lc.getCountry()+","+lc.getVariant());
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
    
}
