/*
 * List adapter that draws one row per statistics item, each with a label and two horizontal bars
 * for distance and duration. The constructor takes the longest bar as the screen width less a
 * density-scaled 140, and scans all items for the largest distance and duration. getView then
 * sizes each bar in proportion to those maxima, so the largest item fills the full width. Rows are
 * recycled through a ViewHolder kept in each view's tag, and one position can be highlighted by
 * its background.
 */
package com.privilia.android.chinahiking;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class StatTimelineAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Each map needs a Long under "duration", a Float under "distance" and a String under
	 * "yearMonth". A missing or differently typed value makes the casts or unboxing throw.
	 */
	private ArrayList<HashMap<String, Object>> items;
	private LayoutInflater inflater;
	/**
	 * Starts at 0, so the first row is highlighted until setHighlightedIndex is called. That
	 * setter does not call notifyDataSetChanged, so a change shows only at the next redraw.
	 */
	private int highlightedIndex;
	private boolean isWeekMode;
	private long maxDuration;
	private float maxDistance;
	private float maxBarWidth;

	public StatTimelineAdapter(Activity activity,
			ArrayList<HashMap<String, Object>> items, String mode) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(this.activity);
		this.items = items;
		// Only the exact string "week" turns on label reformatting, and mode must not be null.
		this.isWeekMode = mode.equals("week");
		this.computeBarWidth();
		this.computeMaxima();
	}

	/**
	 * Adds one to the number after the dash and zero-pads it to two digits. For example, "abc-8"
	 * becomes "abc-09" and "abc-11" becomes "abc-12". Input with other than exactly one dash, or
	 * with a non-numeric second part, comes back unchanged.
	 */
	private String formatYearMonth(String yearMonth) {
		String[] elements = yearMonth.split("-");
		if (elements.length != 2)
			return yearMonth;
		
		Integer iMonth=0;
		try {
			iMonth = Integer.valueOf(elements[1]);
		}catch(NumberFormatException e) {
			Log.e("ChinaHiking","StatTimeLineAdapter:NumberFormatException:",e);
			return yearMonth;
		}
		
		iMonth++;
		return elements[0] + ( iMonth < 10 ? "-0" : "-") + iMonth;
	}

	private void computeMaxima() {
		// Maxima start at zero, so they come only from the items; unboxing a missing value throws
		// NullPointerException.
		this.maxDuration = 0;
		this.maxDistance = 0.0f;
		for (HashMap<String, Object> item : this.items) {
			Long duration = (Long) item.get("duration");
			if (duration > this.maxDuration)
				this.maxDuration = duration;
			Float distance = (Float) item.get("distance");
			if (distance > this.maxDistance)
				this.maxDistance = distance;
		}
	}

	private void computeBarWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// HikingUtils.scale with the display density sizes the 140 reserved beside the bars; the
		// rest is the full bar length.
		this.maxBarWidth = metrics.widthPixels - HikingUtils.scale(metrics.density, 140);
	}

	public void setHighlightedIndex(int index) {
		this.highlightedIndex = index;
	}

	@Override
	public int getCount() {
		if (this.items == null)
			return 0;
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(
					R.layout.stat_timeline_row, null);
			holder.label = (TextView) convertView
					.findViewById(R.id.tvYearMonthWeek);
			holder.durationBar = convertView.findViewById(R.id.vDuration);
			holder.distanceBar = convertView.findViewById(R.id.vDistance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, Object> item = this.items.get(position);

		String yearMonth = (String)item.get("yearMonth");
		holder.label.setText(this.isWeekMode ? formatYearMonth(yearMonth) : yearMonth);

		// Compute width of the distance bar
		Float value = (Float) item.get("distance");
		// Worked example: maxBarWidth 500, distance 3.0 and maxDistance 6.0 give a width of 250.
		float width = this.maxBarWidth * value / this.maxDistance;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.distanceBar
				.getLayoutParams();
		// A fresh LayoutParams with the old height replaces the old one, so only the width
		// changes.
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int) width, params.height);
		holder.distanceBar.setLayoutParams(params2);

		// Compute width of the duration bar
		Long duration = (Long) item.get("duration");
		// maxBarWidth is a float, so maxBarWidth * duration is done in float before dividing by
		// maxDuration.
		width = this.maxBarWidth * duration / this.maxDuration;
		params = (LinearLayout.LayoutParams) holder.durationBar
				.getLayoutParams();
		params2 = new LinearLayout.LayoutParams((int) width, params.height);
		// Unlike the distance bar, the duration bar keeps its original top margin from the layout.
		params2.setMargins(0, params.topMargin, 0, 0);
		holder.durationBar.setLayoutParams(params2);

		// Check if there is highlighted item
		if (position == this.highlightedIndex) {
			convertView
					.setBackgroundResource(R.color.timeline_clicked_background);
		} else {
			// Setting resource 0 clears a highlight left over from a recycled row.
			convertView.setBackgroundResource(0);
		}

		return convertView;
	}

	/**
	 * Caches a row's label and two bars so recycled rows skip findViewById.
	 */
	class ViewHolder {
		private TextView label;
		private View durationBar;
		private View distanceBar;
	}
}
