/*
 * Reacts to each settings change by updating the preference's summary and, for some keys, writing
 * derived values to preferences or to static fields of SettingsActivity3 and MyApplication. It
 * depends on SettingsActivity3.activity being set. The altitude and speed cases read
 * SettingsActivity3.distanceUnit, which the distance-unit case keeps up to date. Every branch
 * returns true, so each new value is accepted. Cases that break fall through to the shared
 * setSummary with the summary computed in that case, while cases that return have already set
 * their own summary.
 */
package com.privilia.android.chinahiking;

import android.preference.Preference;
import android.util.Log;

import com.obvarex.android.libcommonsv7.ToastUtils;

final class SettingsPreferenceListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // toString works for both text and Boolean values; the Boolean cases below cast value
            // directly and ignore this text.
            String stringValue = value.toString().trim();
            String summary = stringValue;
            switch (preference.getKey()) {
                case "pref_distance_unit":
                    // Stored statically for the cases below: 2 selects feet and mph, 3 selects
                    // nm/h, and any other value means meters and km/h.
                    SettingsActivity3.distanceUnit = stringValue;
                    summary = SettingsActivity3.getDistanceUnitSummary(stringValue);
                    break;
                case "pref_speed_unit":
                    summary = SettingsActivity3.getSpeedUnitSummary(stringValue);
                    break;
                case "pref_location_interval_foreground":
                    summary = stringValue + " " + SettingsActivity3.activity.getString(R.string.second);
                    break;
                case "pref_location_interval_background":
                    summary = stringValue + " " + SettingsActivity3.activity.getString(R.string.second);
                    break;
                case "pref_location_distance_interval":
                    summary = SettingsActivity3.localizeLocationInterval(stringValue);
                    break;
                case "pref_route_line_width":
                    preference.setSummary(stringValue);
                    return true;
                case "pref_speed_display_when_replay":
                    summary = SettingsActivity3.getSpeedDisplaySummary(stringValue);
                    break;
                case "pref_voice_frequency":
                    // A zero is not copied, so pref_voice_frequency_old keeps the last non-zero
                    // frequency the user chose.
                    if (!stringValue.equals("0"))
                        HikingUtils.setPrefString(SettingsActivity3.activity, "pref_voice_frequency_old",  stringValue);
                    preference.setSummary(SettingsActivity3.getVoiceFrequencySummary(stringValue));
                    // Records the current time and the current ROUTE_DISTANCE and resets the speak
                    // count to 0, so counting starts again from this moment and this distance.
                    HikingUtils.setPrefLong(SettingsActivity3.activity,"pref_voice_frequency_setting_time", System.currentTimeMillis());
                    HikingUtils.setPrefFloat(SettingsActivity3.activity,"pref_voice_frequency_setting_distance", HikingUtils.getPrefFloat(SettingsActivity3.activity, "ROUTE_DISTANCE", 0.0f));
                    HikingUtils.setPrefInt(SettingsActivity3.activity,"pref_voice_speak_times", 0);
                    return true;
                case "pref_route_display_number":
                    // A non-empty value becomes the summary directly; an empty one shows 300
                    // through the shared setSummary at the end.
                    if (!"".equals(stringValue)) {
                        preference.setSummary(stringValue);
                        return true;
                    }
                    summary = "300";
                    break;
                case "pref_marker_display_days_new":
                    // An empty value shows 1000 days; otherwise the summary is the entered number
                    // followed by the localized word for day.
                    summary = "".equals(stringValue) ? "1000 " + SettingsActivity3.activity.getString(R.string.day) : stringValue + " " + SettingsActivity3.activity.getString(R.string.day);
                    break;
                case "pref_altitude_calibration":
                    String distUnit = "2".equals(SettingsActivity3.distanceUnit) ? "feet": "meters";
                    if ("".equals(stringValue))
                        stringValue = "0 ";
                    preference.setSummary(stringValue + " " + distUnit);
                    float level = 0.0f;
                    try {
                        // Text that is not a number leaves level at 0, so 0 is stored while the
                        // summary still shows the text that was entered.
                        level = Float.parseFloat(stringValue);
                    }catch(Exception ex){
                        //keep 0 when the value is not a number
                    }
                    if ("2".equals(SettingsActivity3.distanceUnit))
                        level = level/3.28084f; //convert feet into meters. 1 foot = 0.3048 meter.
                    HikingUtils.setPrefFloat(SettingsActivity3.activity,"pref_altitude_calibration", level);
                    return true;
                case "pref_max_speed_threshold":
                    String speedUnit = "2".equals(SettingsActivity3.distanceUnit) ? "mph" : ("3".equals(SettingsActivity3.distanceUnit) ? "nm/h" : "km/h");
                    if ("".equals(stringValue))
                        stringValue = "80 ";
                    preference.setSummary(stringValue + " " + speedUnit);
                    float maxSpd = 0.0f;
                    try {
                        maxSpd = Float.parseFloat(stringValue);
                    }catch(Exception ex){
                        //keep 0 when the value is not a number
                    }
                    if ("2".equals(SettingsActivity3.distanceUnit))
                        maxSpd = maxSpd/0.621371f; //convert mph into km/h. 1mile = 1.60934 kilometers.
                    else if ("3".equals(SettingsActivity3.distanceUnit))
                        maxSpd = maxSpd/0.5399568f;
                    HikingUtils.setPrefFloat(SettingsActivity3.activity,"pref_max_speed_threshold", maxSpd);
                    return true;
                case "pref_nickname_by_aid":
                    if ("".equals(stringValue))
                        preference.setSummary(R.string.nickname_summary);
                    else
                        preference.setSummary(stringValue);
                    return true;
                case "pref_group_tracks_allowed":
                    boolean groupTracksAllowed = ((Boolean) value).booleanValue();
                    preference.setSummary(groupTracksAllowed ? R.string.yes : R.string.no);
                    // The post-increment means the first call sees 0 and shows no toast, while
                    // every later call shows the reenter toast; the other two counters below work
                    // the same way.
                    if (SettingsActivity3.groupTracksChanges++ > 0) {
                        ToastUtils.showToast(SettingsActivity3.activity, R.string.reenter);
                    }
                    String groupTracksEventId = "";
                    if (groupTracksAllowed) {
                        groupTracksEventId = "Preserve_group_tracks";
                    } else {
                        groupTracksEventId = "Discard_group_tracks";
                    }
                    // The event id records which way the switch was turned.
                    SettingsActivity3.trackEvent(groupTracksEventId);
                    return true;
                case "pref_global_tracks_allowed":
                    boolean globalTracksAllowed = ((Boolean) value).booleanValue();
                    preference.setSummary(globalTracksAllowed ? R.string.yes : R.string.no);
                    if (SettingsActivity3.globalTracksChanges++ > 0) {
                        ToastUtils.showToast(SettingsActivity3.activity, R.string.reenter);
                    }
                    String globalTracksEventId = "";
                    if (globalTracksAllowed) {
                        globalTracksEventId = "Preserve_global_tracks";
                    } else {
                        globalTracksEventId = "Discard_global_tracks";
                    }
                    SettingsActivity3.trackEvent(globalTracksEventId);
                    return true;
                case "pref_auto_save_route_when_stopped":
                    // Casting to the primitive boolean unboxes the value, so a value that is not a
                    // Boolean throws ClassCastException here.
                    preference.setSummary(((boolean) value) ? R.string.yes : R.string.no);
                    return true;
                case "pref_always_english":
                    boolean alwaysEnglish = ((Boolean) value).booleanValue();
                    preference.setSummary(alwaysEnglish ? R.string.yes : R.string.no);
                    if (SettingsActivity3.alwaysEnglishChanges++ > 0) {
                        ToastUtils.showToast(SettingsActivity3.activity, R.string.reenter);
                    }
                    String alwaysEnglishEventId = "";
                    if (alwaysEnglish) {
                        alwaysEnglishEventId = "Always_english";
                    } else {
                        alwaysEnglishEventId = "Always_country_language";
                    }
                    SettingsActivity3.trackEvent(alwaysEnglishEventId);
                    return true;
                case "pref_latitude_longitude_allowed":
                    preference.setSummary(((boolean) value) ? R.string.yes : R.string.no);
                    return true;
                case "pref_dcim_in_photo_path":
                    boolean blDcimInPhotoPath = ((Boolean) value).booleanValue();
                    preference.setSummary(blDcimInPhotoPath ? R.string.yes : R.string.no);
                    // The app-wide flag is updated at once, so code reading
                    // MyApplication.dcimInPhotoPath sees the new choice without reading
                    // preferences again.
                    MyApplication.dcimInPhotoPath = blDcimInPhotoPath;
                    Log.d("ChinaHiking", "blDcimInPhotoPath =" + MyApplication.dcimInPhotoPath);
                    return true;
                case "pref_yards_and_miles":
                    boolean blYards = ((Boolean) value).booleanValue();
                    // When off, the summary shows the only-miles label rather than no.
                    preference.setSummary(blYards ? R.string.yes : R.string.only_miles);
                    return true;
                default:
                    // Keys not listed above are accepted without changing their summary.
                    return true;
            }
            // Shared exit for the cases that break, applying the summary computed in that case.
            preference.setSummary(summary);
            return true;
        }
}
