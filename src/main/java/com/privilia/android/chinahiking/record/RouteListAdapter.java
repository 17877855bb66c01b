package com.privilia.android.chinahiking.record;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.bean.MyRouteBean;

import java.text.DecimalFormat;
import java.util.List;

/**
 * RouteListAdapter builds the view for one or more routes.
 * If the showIcons parameter is true, one of the icons from res/route_type_icon_arrays
 * will be displayed on the left side of each route.
 */

public class RouteListAdapter extends BaseAdapter {

	/**
	 * Our private view.
	 */
	private static class RowViewHolder {
		/** Name of route. */
		public TextView  routeNameView;
		/** Begin date of route. */
		public TextView  beginDateView;
		/** Begin time of route. */
		public TextView  beginTimeView;
		/** Duration of route. */
		public TextView  durationView;
		/** Total distance of route. */
		public TextView  distanceView;
		/** Average speed and max speed of route. */
		public TextView  speedView;
		/** Our entire row. */
		public View      rowView;
		/** Description of the route. */
		public TextView  routeDescView;
		/** Icon that shows the route type. */
		public ImageView routeTypeIconView;
	}

	/** Our Inflater. */
	private LayoutInflater inflater;

	/** The routes to display. */
	private List<MyRouteBean> routes;
		
	/** The icon that visualizes the route type. One per route type. */
	private TypedArray iconArray;
		
	/** The number of icons in iconArray. */
	private int iconCount;
	
	/** Unit for all distances. */
	private String distanceUnit;
	
	/** Unit for all speeds. */
	private String speedUnit;
	
	/** Set to true if units should show as yards and miles. */
	private boolean yardsAndMiles;

	/** Formats double values with no decimal place. */
	private DecimalFormat wholeFormat;
	
	/** Formats double values with one decimal place. */
	private DecimalFormat oneDecimalFormat;
	
	/** Formats double values with two decimal places. */
	private DecimalFormat twoDecimalFormat;

	/** Should the route type icons be shown? */
	private boolean showIcons;

	/** Holds the icon type for the row. */
	private int routeType;

	/** Holds the route name for the row. */
	private String routeName;

	/** Holds the route description for the row. */
	private String routeDesc;

	/** Holds the formatted begin date/time for the row. */
	private String beginTimeText;

	/** Indicates the average or maximum speed unit. */
	private String speedUnitLabel;

	/** Holds the converted max speed for the row. */
	private String maxSpeedText;

	/** Holds the formatted average and maximum speed, with units, for the row. */
	private String speedText;

	/**
	 * Construct a RouteListAdapter.
	 *
	 * @param context Activity in which this adapter will appear
	 * @param data The data to show
	 * @param showIcons If true, an icon will be shown next to each route, based on routeType
	 */
	public RouteListAdapter(Context context, List<MyRouteBean> data, boolean showIcons) {
		
		// Preferences and the icon array are read once here, so a change of units takes effect
		// only in a new adapter.
		inflater = LayoutInflater.from(context);

		routes = data;
		// Icon order in this array must match route types counted up from 1001, as toIconIndex
		// expects.
		iconArray = context.getResources().obtainTypedArray(R.array.route_type_icon_arrays);
		iconCount = iconArray.length();
		//取得路线单位，默认米
		distanceUnit = HikingUtils.getDefaultPrefString(context, "pref_distance_unit", "1");
		speedUnit = HikingUtils.getDefaultPrefString(context, "pref_speed_unit", "1");
		yardsAndMiles = HikingUtils.getDefaultPrefBoolean(context, "pref_yards_and_miles", false);
		// These formats put no grouping separator in the whole part, so 12345 becomes "12345".
		wholeFormat = new DecimalFormat("##0");
		oneDecimalFormat = new DecimalFormat("##0.0");
		twoDecimalFormat = new DecimalFormat("##0.00");
		this.showIcons = showIcons;
	}

	/**
	 * Convert from the non-contiguous route type values to the contiguous/small
	 * series of zero-based indexes expected by the caller. If the number is not
	 * recognized, passes to the generic "route" (first/default) icon.
	 * @param routeType from database
	 * @return zero-based index
	 */
	private int toIconIndex(int routeType) {
		// 数据库中的route_type从1001开始，减去1001后对应图标数组的下标
		int index = routeType - 1001;
		// Unknown types fall back to the first icon. For example, 1003 gives index 2, while 999 or
		// anything past the array end gives 0.
		if (index < 0 || index >= iconCount) {
			index = 0;
		}
		return index;		
	}
	
	/**
	 * Formats a distance value with its unit, according to the distance unit preference.
	 *
	 * @param distanceMeters distance in meters
	 * @return the formatted distance with its unit, or "" for an unknown unit
	 */
	private String formatDistance(float distanceMeters) {
		String result = "";
		float distance;
		// Metric shows whole meters below 1 km, two decimals below 10 km and one decimal above.
		// For example, 850 gives "850m", 2500 gives "2.50km" and 12345 gives "12.3km". Any unit
		// other than "1", "2" or "3" returns "".
		if ("1".equals(distanceUnit)) {//公制单位
			if (distanceMeters < 1000.0f) {
				result = wholeFormat.format(distanceMeters) + "m";
			} else if (distanceMeters < 10000.0f) {
				result = twoDecimalFormat.format(distanceMeters / 1000.0f) + "km";
			} else {
				result = oneDecimalFormat.format(distanceMeters / 1000.0f) + "km";
			}
		} else if ("2".equals(distanceUnit)) {//英制单位	
			// Miles are computed up front for both branches. For example, 5000 m gives 3.11 mi.
			distance = distanceMeters / 1000 * 0.621371F;//1 千米=0.621371 英里
			if (yardsAndMiles) {				
				// Below one mile this shows yards, so 800 m gives "875yds".
				if (distanceMeters < 1609.34f) {//1英里=1760码=1609.34米
					result = wholeFormat.format(distanceMeters * 1.0936133f) + "yds";//1米=1.0936133码
				} else if (distanceMeters < 16093.4f) {
					result = twoDecimalFormat.format(distance) + "mi";
				} else {
					result = oneDecimalFormat.format(distance) + "mi";
				}
			} else {
				// 16093.4 m is 10 miles; from there on one decimal is enough.
				if (distanceMeters < 16093.4f) {
					result = twoDecimalFormat.format(distance) + "mi";
				} else {
					result = oneDecimalFormat.format(distance) + "mi";
				}				
			}
		} else if ("3".equals(distanceUnit)) {//海里=1852米			
			// 18520 m is 10 nautical miles, the point where the display drops to one decimal.
			distance = distanceMeters / 1000 * 0.5399568F;
			if (distanceMeters < 18520.0f) {
				result = twoDecimalFormat.format(distance) + "nm";
			} else {
				result = oneDecimalFormat.format(distance) + "nm";
			}
		}
		return result;
	}

	/**
	 * Formats a speed value with one decimal. Caller must supply units,
	 * which are stored in speedUnitLabel.
	 *
	 * @param speed speed in kilometers/hour
	 * @return the converted speed value formatted with one decimal
	 */
	private String formatSpeed(float speed) {
		// Besides returning the number, this sets speedUnitLabel as a side effect. It returns ""
		// for zero pace, and "" without touching the label for an unknown unit.
		String result;
		if ("2".equals(speedUnit)) {//配速
			// A near-zero speed would give an infinite pace, so it shows as blank.
			if (speed < 0.0001f) {
				speedUnitLabel = "1".equals(distanceUnit) ? "min/km" : "2".equals(distanceUnit) ? "min/mi"
						: "3".equals(distanceUnit) ? "min/nm" : speedUnitLabel;
				return "";
			}
			if ("1".equals(distanceUnit)) {
				speedUnitLabel = "min/km";
				// Pace is 60 divided by speed. For example, 5 km/h gives 12.0 min/km, and 3.107
				// mi/h gives 19.3 min/mi.
				speed = 60.0f / speed;
			} else if ("2".equals(distanceUnit)) {//1千米=0.621371英里
				speedUnitLabel = "min/mi";
				speed = speed * 0.621371F;
				speed = 60.0f / (speed);
			} else if ("3".equals(distanceUnit)) {//1节=1海里/小时=0.514米/秒=1.852千米/小时			
				speedUnitLabel = "min/nm";
				speed = speed * 0.5399568F;
				speed = 60.0f / (speed);			
			} else {
				speed = 60.0f / speed;
			}
			result = oneDecimalFormat.format(speed);
		} else {			
			if ("1".equals(distanceUnit)) {
				speedUnitLabel = "km/h";//不需运算
			} else if ("2".equals(distanceUnit)) {
				speedUnitLabel = "mi/h";
				speed = speed * 0.621371F;
			} else if ("3".equals(distanceUnit)) {//1节=1海里/小时=0.514米/秒=1.852千米/小时			
				speedUnitLabel = "kt";
				speed = speed * 0.5399568F;
			} else {
				return "";
			}
			result = oneDecimalFormat.format(speed);
		}
		return result;
	}

	@Override
	public int getCount() {
		return routes.size();
	}

	/**
	 * Returns the selected element from the list.
	 *
	 * @param position the 0-based index of the selected element
	 * @return an Object corresponding to the element
	 */
	@Override
	public Object getItem(int position) {
		return routes.get(position);
	}

	/**
	 * Returns the ID of the selected element from the list.
	 *
	 * @param position the 0-based index of the selected element
	 * @return the position itself
	 */
	@Override
	public long getItemId(int position) {
		// The ID is the position, so it is not stable if the list changes.
		return position;
	}

	/**
	 * A view of the list of routes, using either or w/o using a route type icon
	 * at left.
	 * 路径列表的显示，包括是否显示图标
	 *
	 * @param position the 0-based index of the selected element
	 * @param convertView the view to be used (or null)
	 * @param parent parent view into which we'll insert stuff later
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		RowViewHolder holder;
		// Recycled rows carry their holder in the tag. Every field below is set on both branches
		// because a reused row keeps its old state.
		if (convertView == null) {
			holder = new RowViewHolder();
			// The layout is fixed by showIcons for the adapter's lifetime, so recycled rows always
			// match.
			v = inflater.inflate(showIcons ? R.layout.row_route_list_2 : R.layout.row_route_list, null);
            holder.routeNameView = (TextView)v.findViewById(R.id.tvRouteName);
            holder.beginDateView = (TextView)v.findViewById(R.id.tvBeginDate);
            holder.beginTimeView = (TextView)v.findViewById(R.id.tvBeginTime);
            holder.durationView = (TextView)v.findViewById(R.id.tvDuration);
            holder.distanceView = (TextView)v.findViewById(R.id.tvDistance);
            holder.speedView = (TextView)v.findViewById(R.id.tvSpeed);
            holder.routeDescView = (TextView)v.findViewById(R.id.tvRouteDesc);
            holder.routeTypeIconView = (ImageView)v.findViewById(R.id.ivRouteType);
            holder.rowView = v;
            v.setTag(holder);
		} else {
			v = convertView;
			holder = (RowViewHolder) v.getTag();
		}

		MyRouteBean route = routes.get(position); 
		
		if (showIcons) {
			routeType = route.getRouteType();
			routeType = toIconIndex(routeType);
			//图片指标在各类型范围内才显示，不是就不显示
			if (routeType >= 0 && routeType< iconCount) {
				holder.routeTypeIconView.setVisibility(View.VISIBLE);
				holder.routeTypeIconView.setImageResource(iconArray.getResourceId(routeType, -1));
			} else {
				holder.routeTypeIconView.setVisibility(View.GONE);				
			}			
		}

		routeName = route.getRouteName();
		if (routeName == null || "".equals(routeName)) {
			holder.routeNameView.setVisibility(View.GONE);
		} else {
			holder.routeNameView.setVisibility(View.VISIBLE);
			holder.routeNameView.setText(routeName);
		}

		routeDesc = route.getRouteDesc();
		// The description is trimmed before the emptiness test but the name is not, so a name of
		// spaces still shows.
		if ((routeDesc == null) || "".equals(routeDesc.trim())) {
			holder.routeDescView.setVisibility(View.GONE);
		} else {
			holder.routeDescView.setVisibility(View.VISIBLE);
			holder.routeDescView.setText(routeDesc);
		}
        
		// The substrings assume a result of at least 16 characters, with the date in the first 10
		// and the time at 11 to 15.
		beginTimeText = HikingUtils.formatTimestamp(route.getBeginTime(), 16);
		holder.beginDateView.setText(beginTimeText.substring(0, 10));
		holder.beginTimeView.setText(beginTimeText.substring(11, 16));
		holder.distanceView.setText(formatDistance(route.getDistance()));

		//时长不足1秒时不显示时长和速度
		if (route.getDuration() < 1000) {
			// Cleared explicitly so a recycled row does not keep another route's text.
			holder.durationView.setText("");
			holder.speedView.setText("");
		} else {
			holder.durationView.setText(HikingUtils.formatElapsed(route.getDuration()));
			maxSpeedText = formatSpeed(route.getMaxSpeed());
			// A zero max speed becomes a dash. In pace mode a zero max gives "" instead, so no
			// dash appears there.
			if ("0.0".equals(maxSpeedText)) {
				maxSpeedText = "-";
			}
			// Java evaluates left to right, so speedUnitLabel is read after both formatSpeed calls
			// have set it.
			speedText = formatSpeed(route.getAverageSpeed()) + "/" + maxSpeedText + " " + speedUnitLabel;
			holder.speedView.setText(speedText);
		}

		if (route.getSelected()) {
			holder.rowView.setBackgroundResource(showIcons ? R.color.route_marker_row_clicked_background
					: R.color.myroute_row_clicked_background);
		} else {
			// Resource 0 removes the highlight left by a previously selected row.
			holder.rowView.setBackgroundResource(0);
		}
		return v;

	}

}
