/*
 * Reacts to the map-type radio group: the default and satellite buttons switch the activity's map
 * to type 1 or 2, then save that type as a preference along with the activity's satelliteMode
 * flag.
 */
package com.privilia.android.chinahiking.record;

import android.widget.RadioGroup;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.R;

/**
 * Listener for the Map Types radio buttons.
 */
class MapTypeListener implements RadioGroup.OnCheckedChangeListener {

  final MainActivity4 activity;

  MapTypeListener(MainActivity4 activity) {
    this.activity = activity;
  }
  
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    int newType = -1;
    switch (checkedId) {
    	case R.id.rbMapTypeDefault:

    	    activity.setMapType(1);
    	    
    		newType = 1;
        	break;
    	case R.id.rbMapTypeSatellite:
    		activity.setMapType(2);
    		newType = 2;
    		break;
        // Any other id returns here, before either preference is written.
        default:
	        return;
    }
    //保存地图类型，把这个选择保存到pref_map_type
    HikingUtils.setPrefInt(activity.context, "pref_map_type", newType);
    // satelliteMode is read from the activity after setMapType has run; this listener never sets
    // it.
    HikingUtils.setPrefBoolean(activity.context, "pref_is_satellite", 
  			activity.satelliteMode);
  }
}
