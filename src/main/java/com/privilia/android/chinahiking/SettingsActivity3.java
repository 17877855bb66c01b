/*
 * Drives a settings screen whose categories come from a header resource and are shown as four
 * nested preference fragments (general, sync, location, track and marker). The activity's onCreate
 * loads localized label arrays into static fields. Each fragment then binds its preferences
 * through bindPreference, which attaches one shared change listener and feeds it the currently
 * stored value. The static summary helpers map stored codes to labels in those arrays. Because all
 * state is static, each fragment's onCreate also resets the shared activity reference, and
 * whichever screen was created last owns it.
 */
package com.privilia.android.chinahiking;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 设置界面，对基本项目进行值的初始化，并为各项设置绑定监听。
 */
public class SettingsActivity3 extends AppCompatPreferenceActivity {

    /**
     * Static so the nested static fragments can reach it; the fragments reload it if it is still
     * null when they run.
     */
    private static Resources resources;
    private static SharedPreferences sharedPreferences;
    /**
     * Used as the Context for analytics events and location-mode strings; it is overwritten by
     * each fragment's onCreate, so it points at whatever was created most recently.
     */
    static Context activity;

    static String distanceUnit;// 单位
    private static String voiceFrequency;

    private static String region;

    /**
     * The label arrays below stay null until the activity's onCreate runs, so the summary helpers
     * must not be called before then.
     */
    private static String[] distanceUnitEntries;// 单位
    private static String[] speedUnitEntries;// 速度单位
    private static String[] speedDisplayEntries;// 速度显示设置
    private static String[] voiceFrequencyEntries;// 语音频率
    /**
     * Index-aligned with locationDistanceIntervalValues: entry i is the label for value i. It is
     * swapped between the meter and feet arrays when the distance unit changes.
     */
    private static String[] locationDistanceIntervalEntries;// 静止距离的显示文本
    private static String[] locationDistanceIntervalValues;
    private static Preference.OnPreferenceChangeListener changeListener = new SettingsPreferenceListener();
    /**
     * Package-visible counters shared with code outside this class; GeneralPreferenceFragment
     * zeroes them each time it is created.
     */
    static int groupTracksChanges, globalTracksChanges, alwaysEnglishChanges;

    /**
     * 只允许加载本类中的设置片段
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Whitelist of fragment classes this activity may instantiate; PreferenceActivity calls
        // this before creating a fragment named in a header or intent, and any other name yields
        // false.
        if (PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(
                fragmentName)
                || LocationPreferenceFragment.class.getName().equals(
                fragmentName)
                || TrackMarkerPreferenceFragment.class.getName().equals(
                fragmentName)
                || SyncPreferenceFragment.class.getName().equals(
                fragmentName)
                ) {
            return true;
        }
        return false;
    }

    /**
     * 从 pref_headers 加载设置头部
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * @param preference 绑定监听项 init key value
     */
    private static void bindPreference(Preference preference) {
        // Attaching the listener before the initial call means later edits by the user reach the
        // same listener as the value replayed at the end of this method.
        preference.setOnPreferenceChangeListener(changeListener);
        String myKey = preference.getKey();
        SharedPreferences myPrefences = PreferenceManager
                .getDefaultSharedPreferences(preference.getContext());

        Object myObject;
        // The key decides the stored type. Keys listed as boolean are read with getBoolean; every
        // other key is read with getString. A key stored as a boolean that is missing from these
        // lists would make getString throw ClassCastException.
        if (myKey.equals("pref_group_tracks_allowed")) {
            // 一系列的boolean类型的id比较
            myObject = myPrefences.getBoolean(preference.getKey(), false);
        } else if (myKey.equals("pref_global_tracks_allowed")) {
            // The only boolean here whose default is true; it is absent until the user first
            // changes it.
            myObject = myPrefences.getBoolean(preference.getKey(), true);
        } else if (myKey.equals("pref_always_english")
                || myKey.equals("pref_dcim_in_photo_path")
                || myKey.equals("pref_latitude_longitude_allowed")
                || myKey.equals("pref_yards_and_miles")
                || myKey.equals("pref_sync_to_google_drive")
                || myKey.equals("pref_auto_save_route_when_stopped")) {
            myObject = myPrefences.getBoolean(preference.getKey(), false);
        } else {
            // 除了几个特殊项目.其他的有string类型，全部取string类型的值
            String tempValue = "";
            // These fallback strings are used only when the key has never been stored. They must
            // match the defaults used elsewhere for the same keys, for example pref_distance_unit
            // falls back to "1" here and in the fragments.
            if (myKey.equals("pref_distance_unit")
                    || myKey.equals("pref_speed_unit")
                    || myKey.equals("pref_location_interval_foreground")) {
                tempValue = "1";
            } else if (myKey.equals("pref_location_interval_background")) {//把defaultvalue的值也编在初始化之中
                tempValue = "3";
            } else if (myKey.equals("pref_location_distance_interval")) {
                tempValue = "5";
            } else if (myKey.equals("pref_route_line_width")) {
                tempValue = "18";
            } else if (myKey.equals("pref_voice_frequency")) {
                tempValue = "0";
            } else if (myKey.equals("pref_route_display_number")) {
                tempValue = "300";
            } else if (myKey.equals("pref_marker_display_days_new")) {
                tempValue = "1000";
            } else if (myKey.equals("pref_altitude_calibration")) {
                tempValue = "0";
            } else if (myKey.equals("pref_max_speed_threshold")) {
                tempValue = "80";
            }
            // Keys not matched above fall back to the empty string, for example
            // pref_nickname_by_aid.
            myObject = myPrefences.getString(preference.getKey(), tempValue);
        }
        // Replays the stored value through the listener once at bind time, so the listener's
        // handling runs for the current value before any user edit. The preference passed in must
        // exist in the loaded XML, because a null from findPreference fails at the first line of
        // this method.
        changeListener.onPreferenceChange(preference, myObject);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isLargeScreen(Context context) {
        // The mask isolates the size bits of screenLayout. For example, a large (size 3) screen
        // gives 3 >= 4, which is false; only xlarge (4) gives true.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    static void trackEvent(String eventHappened) {
        sendEvent(eventHappened);
    }

    /**
     * @param interval 静止距离的值
     * @return 对应的显示文本
     */
    static String localizeLocationInterval(String interval) {
        // Linear search for the stored value; stays -1 when there is no match.
        int movingThresholdIndex = -1;
        int i = 0;
        while (i < locationDistanceIntervalValues.length) {
            if (interval.equals(locationDistanceIntervalValues[i])) {
                movingThresholdIndex = i;
                break;
            }
            i++;
        }
        // Clamps a missing or out-of-range index to 0. For example, a value not in the list, or a
        // match at index 5 when there are only 5 entries, both return the first label.
        if (movingThresholdIndex < 0
                || movingThresholdIndex > locationDistanceIntervalEntries.length - 1) {
            movingThresholdIndex = 0;
        }
        return locationDistanceIntervalEntries[movingThresholdIndex];
    }

    /**
     * @return get Localized Mode Label 大于等于4.4的android版本请求该值
     * Settings.Secure.LOCATION_MODE_OFF/_SENSORS_ONLY/_BATTERY_SAVING/_HIGH_ACCURACY
     * (0/1/2/3)
     */
    private static String getLocationModeLabel() {
        // Android 4.4 (KitKat) or beyond
        if (Build.VERSION.SDK_INT >= 19) {
            // Defaults to OFF, so a missing setting is shown with the location_off label.
            int mode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                // 首先尝试取得Settings.Secure之中的LOCATION_MODE值
                mode = Settings.Secure.getInt(
                        activity.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            String modeString = "";

            // A mode that matches none of these cases leaves modeString empty.
            switch (mode) {
                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                    modeString = activity.getString(R.string.device_only);
                    break;
                case Settings.Secure.LOCATION_MODE_OFF:
                    modeString = activity.getString(R.string.location_off);
                    break;
                case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    modeString = activity.getString(R.string.battery_saving);
                    break;
                case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    modeString = activity.getString(R.string.high_accuracy);
                    break;
            }
            return modeString;
        }
        // Devices below API 19 have no LOCATION_MODE setting, so the summary is blank.
        return "";
    }

    /**
     * @param distance 得到距离单位显示原生的字符串
     */
    static String getDistanceUnitSummary(String distance) {
        // "2" maps to index 1 and "3" to index 2. Anything else, including "1", null or an unknown
        // code, maps to index 0.
        if ("2".equals(distance)) {
            return distanceUnitEntries[1];
        } else if ("3".equals(distance)) {
            return distanceUnitEntries[2];
        }
        return distanceUnitEntries[0];
    }

    /**
     * 得到速度显示的文本
     */
    static String getSpeedDisplaySummary(String speedSetting) {
        // Only "0" selects the first label; any other value, including null, selects the second.
        if ("0".equals(speedSetting)) {
            return speedDisplayEntries[0];
        }
        return speedDisplayEntries[1];
    }

    /**
     * @param speedUnit 得到速度当前的单位是
     */
    static String getSpeedUnitSummary(String speedUnit) {
        // Only "2" picks the second unit label; everything else falls back to the first.
        if ("2".equals(speedUnit)) {
            return speedUnitEntries[1];
        }
        return speedUnitEntries[0];
    }

    static String getVoiceFrequencySummary(String myVoiceFrequency) {
        // A value that cannot be parsed, such as null or "abc", leaves this at 0.
        int voiceFrequency = 0;
        try {
            voiceFrequency = Integer.parseInt(myVoiceFrequency);
        } catch (Exception e) {
        }
        // Clamps out-of-range indexes. For example, "-1", or "7" with four entries, both show
        // entry 0.
        if (voiceFrequency < 0
                || voiceFrequency > voiceFrequencyEntries.length - 1) {
            voiceFrequency = 0;
        }
        return voiceFrequencyEntries[voiceFrequency];
    }

    /**
     * 上传事件
     */
    private static void sendEvent(String eventID) {
        // Sends the event through the shared static activity, so it is attributed to whichever
        // screen set it last.
        MobclickAgent.onEvent(activity, eventID);
    }

    /**
     * 超大屏设备使用多栏布局
     */
    @Override
    public boolean onIsMultiPane() {
        // Extra-large screens show the headers and the selected fragment side by side; other
        // screens show one pane at a time.
        return isLargeScreen(this);
    }

    /**
     * 要用到ActionBar，顶部出现返回的按钮，直接可以返回配置列表，
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any fragment or helper uses these statics. Arrays loaded here are
        // replaced later by the unit-specific versions in the fragments.
        activity = this;
        resources = getResources();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity3.this);
        setupActionBar();
        // Set up front, so a caller that started this activity for a result gets RESULT_OK however
        // the screen is closed.
        setResult(RESULT_OK);
        // 收集所有的String entries
        distanceUnitEntries = resources.getStringArray(R.array.distance_unit);
        speedUnitEntries = resources.getStringArray(R.array.speed_unit);
        speedDisplayEntries = resources
                .getStringArray(R.array.speed_display_entry);
        voiceFrequencyEntries = resources
                .getStringArray(R.array.voice_frequency_entry);
        locationDistanceIntervalEntries = resources
                .getStringArray(R.array.location_distance_interval_entry_meter);
        locationDistanceIntervalValues = resources
                .getStringArray(R.array.location_distance_interval_value);
        region = HikingUtils.getDeviceId(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow closes the activity and returns to the previous screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 通用设置
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            // Each fragment replaces the shared activity reference with its own host.
            activity = getActivity();
            // 标记清零
            groupTracksChanges = globalTracksChanges = alwaysEnglishChanges = 0;
            // 针对此项进行绑定
            bindPreference(findPreference("pref_always_english"));
            bindPreference(findPreference("pref_group_tracks_allowed"));
            bindPreference(findPreference("pref_global_tracks_allowed"));
            bindPreference(findPreference("pref_latitude_longitude_allowed"));
            bindPreference(findPreference("pref_distance_unit"));
            bindPreference(findPreference("pref_yards_and_miles"));
            bindPreference(findPreference("pref_speed_unit"));
            // This key is not in the boolean lists of bindPreference, so it is read as a string
            // with an empty-string fallback.
            bindPreference(findPreference("pref_nickname_by_aid"));
            bindPreference(findPreference("pref_dcim_in_photo_path"));// 存储照片到DCIM路径
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up inside a fragment starts a new instance of the settings activity on the
                // header list, rather than popping the fragment.
                startActivity(new Intent(getActivity(),
                        SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 同步设置
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sync);
            setHasOptionsMenu(true);
            activity = getActivity();
            // This key is read as a boolean with a default of false.
            bindPreference(findPreference("pref_sync_to_google_drive"));
        }

        /**
         * @param item 设置了一个返回的功能
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(),
                        SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * 位置设定
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class LocationPreferenceFragment extends PreferenceFragment {
        // 距离间隔
        private ListPreference distanceIntervalPreference;

        /**
         * 按距离单位更新距离间隔的显示文本
         */
        private void updateDistanceIntervalEntries(String oldDistance) {
            // Loads resources itself if the fragment is created before the activity's onCreate has
            // filled the static field.
            if (resources == null) {
                resources = getResources();
            }
            // The argument is a distance-unit code. "2" switches to feet labels and returns early;
            // "1", "3" and any other value use meter labels. The static array and the
            // ListPreference entries are updated together so that localizeLocationInterval returns
            // the same text the list shows.
            if ("1".equals(oldDistance)) {
                locationDistanceIntervalEntries = resources
                        .getStringArray(R.array.location_distance_interval_entry_meter);
            } else if ("2".equals(oldDistance)) {
                locationDistanceIntervalEntries = resources
                        .getStringArray(R.array.location_distance_interval_entry_feet);
                distanceIntervalPreference
                        .setEntries(R.array.location_distance_interval_entry_feet);
                return;
            } else {
                locationDistanceIntervalEntries = resources
                        .getStringArray(R.array.location_distance_interval_entry_meter);
            }
            distanceIntervalPreference
                    .setEntries(R.array.location_distance_interval_entry_meter);
        }

        /**
         * 存放了地点设定相关的条目
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_location);
            setHasOptionsMenu(true);
            activity = getActivity();
            // Falls back to reading preferences directly if the static field is still null.
            if (sharedPreferences == null) {
                sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
            }
            distanceUnit = sharedPreferences
                    .getString("pref_distance_unit", "1");
            // Must be assigned before updateDistanceIntervalEntries runs, because that method
            // calls setEntries on it.
            distanceIntervalPreference = (ListPreference) findPreference("pref_location_distance_interval");
            // Entries are swapped before bindPreference replays the stored interval, so the replay
            // sees labels in the current unit.
            updateDistanceIntervalEntries(distanceUnit);
            bindPreference(findPreference("pref_location_interval_foreground"));
            bindPreference(findPreference("pref_location_interval_background"));
            bindPreference(findPreference("pref_location_distance_interval"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(),
                        SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onStart() {
            super.onStart();
            // 显示当前的定位模式
            findPreference("pref_location_mode").setSummary(getLocationModeLabel());
        }
    }

    /**
     * 路线和标记设置
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class TrackMarkerPreferenceFragment extends
            PreferenceFragment {

        // 语音频率
        private ListPreference voiceFrequencyPreference;

        /**
         * Maps a distance-unit code to voice-frequency labels. "2" selects miles, "3" selects
         * nautical miles, and anything else selects the default array. It keeps the static array
         * used by getVoiceFrequencySummary in step with the list entries.
         */
        private void updateVoiceFrequencyEntries(String oldDistance) {
            if (resources == null) {
                resources = getResources();
            }
            if ("1".equals(oldDistance)) {
                voiceFrequencyEntries = resources
                        .getStringArray(R.array.voice_frequency_entry);
            } else if ("2".equals(oldDistance)) {
                voiceFrequencyEntries = resources
                        .getStringArray(R.array.voice_frequency_entry_miles);
                voiceFrequencyPreference
                        .setEntries(R.array.voice_frequency_entry_miles);
                return;
            } else if ("3".equals(oldDistance)) {
                voiceFrequencyEntries = resources
                        .getStringArray(R.array.voice_frequency_entry_nm);
                voiceFrequencyPreference
                        .setEntries(R.array.voice_frequency_entry_nm);
                return;
            } else {
                voiceFrequencyEntries = resources
                        .getStringArray(R.array.voice_frequency_entry);
            }
            voiceFrequencyPreference.setEntries(R.array.voice_frequency_entry);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_track_marker);
            setHasOptionsMenu(true);
            activity = getActivity();
            if (sharedPreferences == null) {
                sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(activity);
            }
            distanceUnit = sharedPreferences
                    .getString("pref_distance_unit", "1");
            // Must be found before updateVoiceFrequencyEntries, which calls setEntries on it.
            voiceFrequencyPreference = (ListPreference) findPreference("pref_voice_frequency");
            updateVoiceFrequencyEntries(distanceUnit);
            // Stored in the shared static field with "0" as the fallback, the same default
            // bindPreference uses for this key.
            voiceFrequency = HikingUtils.getDefaultPrefString(activity,
                    "pref_voice_frequency", "0");
            // 绑定一些条目，用来设摘要
            bindPreference(findPreference("pref_route_line_width"));
            bindPreference(findPreference("pref_route_display_number"));
            bindPreference(findPreference("pref_speed_display_when_replay"));
            // Bound after the entries are swapped, so the replayed value is paired with labels for
            // the current distance unit.
            bindPreference(findPreference("pref_voice_frequency"));
            bindPreference(findPreference("pref_max_speed_threshold"));
            bindPreference(findPreference("pref_altitude_calibration"));
            bindPreference(findPreference("pref_marker_display_days_new"));
            // Read as a boolean with a default of false; the keys bound above it are read as
            // strings with the fallbacks listed in bindPreference.
            bindPreference(findPreference("pref_auto_save_route_when_stopped"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(),
                        SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Set up the {@link ActionBar}, if it is available.
     */
    private void setupActionBar() {
        // May be null when the theme provides no action bar; in that case no Up arrow is shown,
        // and onOptionsItemSelected never receives the home id from it.
        ActionBar myActionBar = getSupportActionBar();
        if (myActionBar != null) {
            // Show the Up button in the action bar.
            myActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

}
