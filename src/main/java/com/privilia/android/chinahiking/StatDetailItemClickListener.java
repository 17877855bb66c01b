/*
 * When a statistics row is tapped, highlights that row and fills the detail panel of StatActivity2
 * from the row's map. The period labels depend on the selected tab; track count, distance, total
 * time and maximum speed are formatted by the activity. The average speed is
 * distance*3600/duration, so a distance of 10 over a duration of 7200 gives 5. A zero duration
 * shows 0.0 followed by the speed unit label and skips the division.
 */
package com.privilia.android.chinahiking;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.HashMap;

class StatDetailItemClickListener implements AdapterView.OnItemClickListener {
    final StatActivity2 activity;

    StatDetailItemClickListener(StatActivity2 activity) {
        this.activity = activity;
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.statAdapter.setHighlightedIndex(position);
        // The adapter redraws so that the new highlight becomes visible.
        activity.statAdapter.notifyDataSetChanged();
        // Each row map must hold yearMonth as a String, tracks as an Integer, duration as a Long,
        // and distance and maxSpeed as Floats; any other type throws ClassCastException, and a
        // missing numeric entry throws NullPointerException on unboxing.
        HashMap<String, Object> map = activity.statRows.get(position);
        String yearMonth = (String)map.get("yearMonth");
        int cnt = (Integer)map.get("tracks");
        long duration = (Long)map.get("duration");
        float distance = (Float)map.get("distance");
        float maxSpeed = (Float)map.get("maxSpeed");
        // Daily rows use the first four characters as the year and everything from index 5 onward
        // as the month label, so yearMonth needs at least five characters.
        if (activity.selectedTabId == R.id.tvDaily) {
            ((TextView)activity.findViewById(R.id.tvMonthDetail)).setText(yearMonth.substring(5));
            ((TextView)activity.findViewById(R.id.tvYearDetail)).setText(yearMonth.substring(0, 4));
        }else if (activity.selectedTabId == R.id.tvWeek) {
            String[] groups = yearMonth.split("-");
            // Unless the string splits into exactly two dash-separated parts, the whole string is
            // shown as the year and the month label is cleared.
            if (groups.length != 2){
                ((TextView)activity.findViewById(R.id.tvMonthDetail)).setText("");
                ((TextView)activity.findViewById(R.id.tvYearDetail)).setText(yearMonth);
            }else {
                ((TextView)activity.findViewById(R.id.tvMonthDetail)).setText(groups[1]);
                ((TextView)activity.findViewById(R.id.tvYearDetail)).setText(groups[0]);
            }
        }else if (activity.selectedTabId == R.id.tvMonth) {
            String[] groups = yearMonth.split("-");
            // Same split rule as for the week tab: two parts fill month and year, and anything
            // else puts the whole string in the year field.
            if (groups.length != 2){
                ((TextView)activity.findViewById(R.id.tvMonthDetail)).setText("");
                ((TextView)activity.findViewById(R.id.tvYearDetail)).setText(yearMonth);
            }else {
                ((TextView)activity.findViewById(R.id.tvMonthDetail)).setText(groups[1]);
                ((TextView)activity.findViewById(R.id.tvYearDetail)).setText(groups[0]);
            }
        }else if (activity.selectedTabId == R.id.tvYear) {
            ((TextView)activity.findViewById(R.id.tvMonthDetail)).setText("");
            ((TextView)activity.findViewById(R.id.tvYearDetail)).setText(yearMonth);
        }
        ((TextView)activity.findViewById(R.id.tvTracks)).setText(String.valueOf(cnt));
        ((TextView)activity.findViewById(R.id.tvDistance)).setText(activity.formatDistance(distance));
        ((TextView)activity.findViewById(R.id.tvTotalTime)).setText(activity.formatDuration(duration));
        ((TextView)activity.findViewById(R.id.tvMaxSpeed)).setText(activity.formatSpeed(maxSpeed));
        ((TextView)activity.findViewById(R.id.tvAvgSpeed)).setText(duration == 0 ? "0.0" + activity.speedUnitLabel: activity.formatSpeed(distance*3600.0f/duration));
    }
}
