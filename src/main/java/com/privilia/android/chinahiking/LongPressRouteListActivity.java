/*
 * Shows a dialog-style menu of route or marker operations, shaped in onCreate by the intent's
 * action string and route name. The long-press action can preselect one operation by simulating a
 * click on its row. The info-window action leaves only the edit, delete and navigate rows. The
 * new-marker-name action turns the screen into a name field with a five-colour picker. Clicks go
 * to small listener classes that receive this activity, so its package-private fields act as
 * shared state, and fillRouteInfo and restoreMapSettings copy details from
 * MyApplication.currentRoute into the form.
 */
package com.privilia.android.chinahiking;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Timer;

public class LongPressRouteListActivity extends FragmentActivity implements View.OnClickListener {

    private Spinner routeTypeSpinner;
    private Spinner arrowFrequencySpinner;
    private TextView inAppShareHint1;
    Button confirmButton;
    private CheckBox shareCheckBox;
    TextView inAppShareHint2;
    TextView adjustLabel;
    LinearLayout contentLayout;
    LinearLayout navigateLayout;
    LinearLayout shareLayout, followLayout, editLayout, speedChartLayout, outputLayout, deleteLayout,
            adjustLayout, exportInfoLayout, navigationModeLayout;
    ImageView driveIcon;
    private ImageView bikeIcon, walkIcon;
    TextView routeTypeView, hintView, editLabel, outputLabel, navigateLabel, deleteLabel;
    EditText routeNameEdit, routeDescEdit, speedThresholdEdit, routeStartEdit, routeEndEdit, nameEdit;
    Context context;
    private Resources resources;
    InputMethodManager inputMethodManager;
    /**
     * Both fall back to the empty string in onCreate when the intent lacks the extra, so later
     * equals checks and setText calls never see null.
     */
    String action, routeName;
    String travelMode;
    long beginTime, endTime;
    String[] routeTypeNames;
    /**
     * Starts at 1001, the code that fillRouteInfo maps to spinner index 0.
     */
    int routeType;     // 路径类型
    private LinearLayout markerColorLayout;
    /**
     * Index 0-4 of a colour circle in the picker; stays -1 until buildMarkerColorPicker runs.
     */
    int selectedMarkerColor = -1;
    /**
     * Stays empty unless onCreate enters new-marker-name mode, which sets it to newMarkerName.
     */
    String pendingAction = ""; // 此次打开对话框的用户操作类型
    private String nickname;
    /**
     * Is -1 until onCreate selects index 3 on the arrow-frequency spinner.
     */
    int arrowFrequencyIndex = -1;
    /**
     * Non-null only between an onResume in new-marker-name mode and the next onPause.
     */
    private Timer softInputTimer;

    private float[] markerHues = {210.0F, 240.0F, 180.0F,
            120.0F, 300.0F, 30.0F,
            0.0F, 330.0F, 270.0F,
            60.0F};

    private float[] markerHuesAlt = {210.0F, 240.0F, 180.0F,
            120.0F, 300.0F, 30.0F,
            0.0F, 330.0F, 270.0F,
            60.0F};

    /**
     * Sends an event id to the Umeng analytics agent, using the context that onCreate assigns, so
     * it must not run before onCreate.
     */
    void logEvent(String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    /**
     * Rebuilds the row of five marker colour circles, and each circle gets a
     * RouteColorClickListener carrying its index. The circle whose index equals
     * lastSelectedMarkerColor gets its second drawable variant and the others the plain one. An
     * argument of 2 gives blue_circle2 for the third circle and plain drawables for the rest,
     * while a value outside 0-4, such as -1, leaves all five plain.
     */
    final void buildMarkerColorPicker(int lastSelectedMarkerColor) {
        // One params object is shared by all circles, and weight 1 on each spreads them evenly
        // across the row, centred.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.weight = 1f;

        selectedMarkerColor = lastSelectedMarkerColor;
        // Clearing first lets the method run again to change the selection without appending a
        // second set of circles.
        markerColorLayout.removeAllViews();
        int markerColorResid = R.drawable.red_circle;
        for (int i = 0; i < 5; i++) {
            ImageView clickTarget = new ImageView(context);
            clickTarget.setLayoutParams(lp);
            switch (i) {
                case 0:
                    markerColorResid = lastSelectedMarkerColor == 0? R.drawable.red_circle2 : R.drawable.red_circle;
                    break;

                case 1:
                    markerColorResid = lastSelectedMarkerColor == 1? R.drawable.green_circle2 : R.drawable.green_circle;
                    break;

                case 2:
                    markerColorResid = lastSelectedMarkerColor == 2? R.drawable.blue_circle2 : R.drawable.blue_circle;
                    break;

                case 3:
                    markerColorResid = lastSelectedMarkerColor == 3? R.drawable.redblue_circle2 : R.drawable.redblue_circle;
                    break;

                case 4:
                    markerColorResid = lastSelectedMarkerColor == 4? R.drawable.greenblue_circle2 : R.drawable.greenblue_circle;
                    break;

                default:
                    break;
            }
            clickTarget.setImageResource(markerColorResid);
            markerColorLayout.addView(clickTarget);
            clickTarget.setOnClickListener(new RouteColorClickListener(LongPressRouteListActivity.this, i));
        }
    }

    /**
     * Copies the current route's arrow frequency and speed threshold into the form, or closes the
     * activity when there is no current route.
     */
    final void restoreMapSettings() {
        if (MyApplication.currentRoute == null) {
            finish();
            return;
        }
        int displayFrequency = MyApplication.currentRoute.getArrowFrequency();
        int[] frequencyArrays = getResources().getIntArray(R.array.arrow_display_frequency2_arrays);
        // When the stored frequency matches no entry of the integer array, index 3 is used, the
        // same default onCreate selects; otherwise the first matching entry wins.
        int foundIndex = 3;
        for (int i = 0; i < frequencyArrays.length; i++) {
            if (displayFrequency == frequencyArrays[i]) {
                foundIndex = i;
                break;
            }
        }
        arrowFrequencySpinner.setSelection(foundIndex);
        int speedThreshold = MyApplication.currentRoute.getSpeedThreshold();
        // A threshold of zero or below leaves the field empty rather than showing 0.
        speedThresholdEdit.setText(speedThreshold > 0 ? String.valueOf(speedThreshold) : "");
    }

    /**
     * Copies the name, description, type and time span of MyApplication.currentRoute into the edit
     * form and moves focus to the name field; the route must be non-null here.
     */
    final void fillRouteInfo() {
        routeName = MyApplication.currentRoute.getRouteName();
        String routeDesc = MyApplication.currentRoute.getRouteDesc();
        // Route types start at 1001, so subtracting it gives the spinner index: type 1003 gives
        // index 2. A type below 1001 or past the end of the name array falls back to index 0.
        int routeTypeIndex = MyApplication.currentRoute.getRouteType() - 1001;
        if (routeTypeIndex < 0 || routeTypeIndex >= routeTypeNames.length) {
            routeTypeIndex = 0;
        }
        String strRouteType = routeTypeNames[routeTypeIndex];
        routeTypeSpinner.setSelection(routeTypeIndex);
        routeNameEdit.setText(routeName);
        routeNameEdit.requestFocus();
        routeDescEdit.setText(routeDesc);
        routeTypeView.setText(strRouteType);
        // The raw timestamps stay in fields so the date pickers opened from onClick start at these
        // values.
        beginTime = MyApplication.currentRoute.getBeginTime();
        endTime = MyApplication.currentRoute.getEndTime();
        routeStartEdit.setText(HikingUtils.formatTimestamp(beginTime, 19));
        routeEndEdit.setText(HikingUtils.formatTimestamp(endTime, 19));
        Log.d("ChinaHiking", "route info set...");
    }

    /**
     * Handles the start and end time fields and the three travel-mode icons; every other view has
     * its own listener class.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each time field opens a date-time picker seeded with the current beginTime or
            // endTime, and its listener receives this activity, which holds both fields.
            case R.id.etRouteStart:
                SlideDateTimePicker startPicker = new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new StartDateSetListener(this)).setInitialDate(new Date(beginTime)).build();
                startPicker.show();
                break;
            case R.id.etRouteEnd:
                SlideDateTimePicker endPicker = new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new EndDateSetListener(this)).setInitialDate(new Date(endTime))
                        .build();
                endPicker.show();
                break;
            // Choosing a travel mode stores its name in travelMode, draws the chosen icon in black
            // and the other two in grey, so exactly one icon looks selected.
            case R.id.ivDrive:
                travelMode = "driving";
                driveIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_car_black_24dp));
                bikeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp));
                walkIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp));
                break;
            case R.id.ivBike:
                travelMode = "bicycling";
                driveIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_car_grey600_24dp));
                bikeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_bike_black_24dp));
                walkIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp));
                break;
            case R.id.ivWalk:
                travelMode = "walking";
                driveIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_car_grey600_24dp));
                bikeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp));
                walkIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_walk_black_24dp));
                break;
        }
    }

    /**
     * Binds the views, attaches every listener and hides the optional sections, then reshapes the
     * menu according to the action extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_longpress_routelist);
        Log.d("ChinaHiking", "LongPressRouteList:onCreate---");
        context = this;
        resources = getResources();
        Intent intent = getIntent();
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        action = intent.getStringExtra("com.privilia.android.chinahiking.intentExtraName_action");
        if (action == null) {
            action = "";
        }
        routeName = intent.getStringExtra("com.privilia.android.chinahiking.intentExtraName_routeName");
        if (routeName == null) {
            routeName = "";
        }
        shareLayout = (LinearLayout) findViewById(R.id.llShare);
        followLayout = (LinearLayout) findViewById(R.id.llFollow);
        editLayout = (LinearLayout) findViewById(R.id.llEdit);
        speedChartLayout = (LinearLayout) findViewById(R.id.llSpeedChart);
        outputLayout = (LinearLayout) findViewById(R.id.llOutput);
        deleteLayout = (LinearLayout) findViewById(R.id.llDelete);
        markerColorLayout = (LinearLayout) findViewById(R.id.llMarkerColor);
        adjustLayout = (LinearLayout) findViewById(R.id.llAdjust);
        navigateLayout = (LinearLayout) findViewById(R.id.llNavigate);
        navigationModeLayout = (LinearLayout) findViewById(R.id.llNavigationMode);

        driveIcon = (ImageView) findViewById(R.id.ivDrive);
        bikeIcon = (ImageView) findViewById(R.id.ivBike);
        walkIcon = (ImageView) findViewById(R.id.ivWalk);

        outputLabel = (TextView) findViewById(R.id.tvOutput);
        deleteLabel = (TextView) findViewById(R.id.tvDelete);
        editLabel = (TextView) findViewById(R.id.tvEdit);
        navigateLabel = (TextView) findViewById(R.id.tvNavigate);

        contentLayout = (LinearLayout) findViewById(R.id.llContent);
        hintView = (TextView) findViewById(R.id.tvHint);
        nameEdit = (EditText) findViewById(R.id.etName);
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        shareCheckBox = (CheckBox) findViewById(R.id.cbxShare);
        inAppShareHint1 = (TextView) findViewById(R.id.tvInAppShareHint1);
        inAppShareHint2 = (TextView) findViewById(R.id.tvInAppShareHint2);
        adjustLabel = (TextView) findViewById(R.id.tvAdjust);

        exportInfoLayout = (LinearLayout) findViewById(R.id.llExportInfo);
        routeNameEdit = (EditText) findViewById(R.id.etRouteName);
        routeDescEdit = (EditText) findViewById(R.id.etRouteDesc);
        routeTypeView = (TextView) findViewById(R.id.tvRouteType);
        routeStartEdit = (EditText) findViewById(R.id.etRouteStart);
        routeEndEdit = (EditText) findViewById(R.id.etRouteEnd);
        routeStartEdit.setOnClickListener(this);
        routeEndEdit.setOnClickListener(this);

        // fillRouteInfo indexes this array with the same position it sets on the type spinner.
        routeTypeNames = getResources().getStringArray(R.array.route_type_arrays);
        routeTypeSpinner = (Spinner) findViewById(R.id.spRouteType);
        routeTypeSpinner.setAdapter(new RouteTypeAdapter(LongPressRouteListActivity.this));
        routeTypeSpinner.setOnItemSelectedListener(new RouteTypeSelectedListener(LongPressRouteListActivity.this));
        routeType = 1001;   // 默认路径类型

        speedThresholdEdit = (EditText) findViewById(R.id.etSpeedThreshold);

        arrowFrequencySpinner = (Spinner) findViewById(R.id.spArrowFrequency);
        String[] arrowFrequencies = getResources().getStringArray(R.array.arrow_display_frequency_arrays);
        ArrayAdapter<String> arrowFrequenciesAdapter = new ArrayAdapter<String>(LongPressRouteListActivity.this, android.R.layout.simple_spinner_item, arrowFrequencies);
        arrowFrequenciesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrowFrequencySpinner.setAdapter(arrowFrequenciesAdapter);
        arrowFrequencySpinner.setOnItemSelectedListener(new ItemSelectedListener(LongPressRouteListActivity.this));
        // Index 3 is also restoreMapSettings' fallback when a stored frequency is not in its list.
        arrowFrequencyIndex = 3;
        arrowFrequencySpinner.setSelection(arrowFrequencyIndex);

        // These sections start hidden; only the new-marker-name branch below reveals the content
        // area, the navigation hint and the colour picker.
        contentLayout.setVisibility(View.GONE);
        findViewById(R.id.tvNavigationHint).setVisibility(View.GONE);
        shareCheckBox.setVisibility(View.GONE);
        inAppShareHint1.setVisibility(View.GONE);
        inAppShareHint2.setVisibility(View.GONE);
        exportInfoLayout.setVisibility(View.GONE);
        hintView.setText(routeName);
        nameEdit.setText(routeName);
        // Falls back to an empty string when nothing is saved under this key; NicknameSaveListener
        // writes the same key.
        nickname = HikingUtils.getDefaultPrefString(LongPressRouteListActivity.this,
            "pref_nickname_by_aid", "");
        // All listeners are attached before the action branches, because the long-press branch
        // triggers one of them through performClick.
        shareCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(LongPressRouteListActivity.this));
        deleteLayout.setOnClickListener(new DeleteClickListener(LongPressRouteListActivity.this));
        editLayout.setOnClickListener(new EditClickListener(LongPressRouteListActivity.this));
        shareLayout.setOnClickListener(new CloseActivityListener(LongPressRouteListActivity.this));
        followLayout.setOnClickListener(new RouteListResultClickListener(LongPressRouteListActivity.this, intent));
        speedChartLayout.setOnClickListener(new RouteListCancelClickListener(LongPressRouteListActivity.this));
        outputLayout.setOnClickListener(new ExportModeClickListener(LongPressRouteListActivity.this));
        navigateLayout.setOnClickListener(new NavigateClickListener(LongPressRouteListActivity.this));
        adjustLayout.setOnClickListener(new AdjustRouteClickListener(LongPressRouteListActivity.this));
        findViewById(R.id.ivDrive).setOnClickListener(LongPressRouteListActivity.this);
        findViewById(R.id.ivBike).setOnClickListener(LongPressRouteListActivity.this);
        findViewById(R.id.ivWalk).setOnClickListener(LongPressRouteListActivity.this);
        findViewById(R.id.btnCancel).setOnClickListener(new CancelClickListener(LongPressRouteListActivity.this));
        findViewById(R.id.btnConfirm).setOnClickListener(new ConfirmClickListener(LongPressRouteListActivity.this));

        // Long-press mode hides navigation and reads an action type, then runs a known single
        // operation at once by clicking its row for the user.
        if ("action_longpress_routelist".equals(action)) {
            navigateLayout.setVisibility(View.GONE);
            String actionType = intent.getStringExtra("com.privilia.android.chinahiking.intentExtraName_action_type");
            LinearLayout clickLayout;
            if ("share".equals(actionType)) {
                clickLayout = shareLayout;
            }
            else if ("follow".equals(actionType)) {
                clickLayout = followLayout;
            }
            else if ("edit".equals(actionType)) {
                clickLayout = editLayout;
            }
            else if ("delete".equals(actionType)) {
                clickLayout = deleteLayout;
            }
            else if ("export".equals(actionType)) {
                clickLayout = outputLayout;
            }
            else if ("adjust".equals(actionType)) {
                clickLayout = adjustLayout;
            }
            else if ("shareAndDelete".equals(actionType) ||
                    "shareAndFollowAndDelete".equals(actionType)) {
                if ("shareAndDelete".equals(actionType)) {
                    followLayout.setVisibility(View.GONE);
                }
                editLayout.setVisibility(View.GONE);
                adjustLayout.setVisibility(View.GONE);
                speedChartLayout.setVisibility(View.GONE);
                outputLayout.setVisibility(View.GONE);
                navigateLayout.setVisibility(View.GONE);
                return;
            }
            else {
                // An absent or unknown type leaves the whole menu, minus navigation, for the user
                // to choose from.
                return; // 直接返回
            }

            clickLayout.performClick(); // 模拟用户点击选择
        }
        else if ("action_click_infowindow".equals(action)) {
            shareLayout.setVisibility(View.GONE);
            followLayout.setVisibility(View.GONE);
            speedChartLayout.setVisibility(View.GONE);
            outputLayout.setVisibility(View.GONE);
            adjustLayout.setVisibility(View.GONE);
            editLabel.setText(R.string.edit);
        }
        else if ("action_new_markername".equals(action)) {
            findViewById(R.id.lineEdit).setBackgroundResource(R.color.dialog_title_color);
            editLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
            editLabel.setText(R.string.marker_name);
            nameEdit.setText("");
            nameEdit.setHint(routeName);
            findViewById(R.id.tvNavigationHint).setVisibility(View.VISIBLE);
            findViewById(R.id.llMarkerColor).setVisibility(View.VISIBLE);
            buildMarkerColorPicker(0);
            shareLayout.setVisibility(View.GONE);
            followLayout.setVisibility(View.GONE);
            speedChartLayout.setVisibility(View.GONE);
            outputLayout.setVisibility(View.GONE);
            navigateLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            adjustLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            navigationModeLayout.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            confirmButton.setText(R.string.save);
            // Recording the mode here leaves pendingAction empty for every other action.
            pendingAction = "newMarkerName";
        }
    }

    /**
     * In new-marker-name mode, focuses the name field and schedules SoftInputTimerTask 300 ms
     * later on a java.util.Timer, which runs it on the timer's own thread; each such resume
     * creates a fresh Timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ("action_new_markername".equals(action)) {
            nameEdit.requestFocus();
            softInputTimer = new Timer();
            softInputTimer.schedule(new SoftInputTimerTask(LongPressRouteListActivity.this), 300L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause keeps a pending task from running after the activity leaves the
        // foreground. Clearing the field makes a repeated pause harmless and lets the next resume
        // start a new timer.
        if (softInputTimer != null) {
            softInputTimer.cancel();
            softInputTimer = null;
        }
    }
}
