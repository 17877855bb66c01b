/*
 * Lets the user choose a travel mode and start and end points from the markers in
 * MyApplication.markers, then returns the plan to the calling activity. onCreate fills both
 * spinners with marker titles, builds the pass-by text and defaults the mode to driving. The mode
 * icons swap black and grey drawables and set travelMode. The navigate button packs mode, origin,
 * destination, waypoint coordinates and a summary into a string array extra, sets the result and
 * finishes. For installs matching HikingUtils.isOldUnpaidInstall, an interstitial ad is shown when
 * the activity is finishing.
 */
package com.privilia.android.chinahiking;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privilia.android.chinahiking.bean.MarkerBean;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;

/*
 An activity to plan a route for navigation.
 The route planning includes
 1) the form of traffic (walking, cycling, or driving)
 2) the starting point
 3) the end point
 4) the passed points
* */

public class RoutePlanningActivity2 extends AppCompatActivity implements View.OnClickListener {
    private static final String mTAG = "ChinaHiking";

    /**
     * Package-private, so the selection listeners, which receive this activity, can reach them;
     * navigate copies them into the result array.
     */
    String originName, destinationName;
    /**
     * Reset to -1 in setupSpinners; navigate skips markers at these indexes, and -1 matches none.
     */
    int fromIndex, toIndex;
    /**
     * Both labels default to "current position" and appear only in the naviInfo summary.
     */
    String fromLabel = "current position";
    String toLabel = "current position";
    /**
     * Comma-separated marker titles built by updatePassbyText and reused in the navigate summary.
     */
    private String passbyNames = "";
    /**
     * One of "driving", "bicycling" or "walking"; sent as the first element of the result array.
     */
    private String travelMode;
    DecimalFormat coordFormat;    // Only 6 decimal places

    private ImageView driveIcon;
    private ImageView bikeIcon;
    private ImageView walkIcon;
    private Drawable carIconGrey;
    private Drawable bikeIconGrey;
    private Drawable walkIconGrey;
    private Drawable carIconBlack;
    private Drawable bikeIconBlack;
    private Drawable walkIconBlack;
    private Spinner fromSpinner;
    private Spinner toSpinner;
    private Resources resources;

    private InterstitialAdHelper interstitialAd;
    Button navigateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_planning2);
        // Color the status bar on Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        resources = getResources();
        // The pattern gives exactly six decimals, e.g. 39.9 is formatted as "39.900000".
        coordFormat = new DecimalFormat("##0.000000");// 6 digits

        //--------------
        driveIcon = findViewById(R.id.ivDriving);
        bikeIcon = findViewById(R.id.ivBicycling);
        walkIcon = findViewById(R.id.ivWalking);

        driveIcon.setOnClickListener(this);
        bikeIcon.setOnClickListener(this);
        walkIcon.setOnClickListener(this);
        //--------------
        navigateButton = findViewById(R.id.btnNavigate);
        navigateButton.setEnabled(false);
        navigateButton.setOnClickListener(this);

        fromSpinner = findViewById(R.id.spFrom);
        toSpinner = findViewById(R.id.spTo);

        // Both calls read MyApplication.markers, and updatePassbyText calls get(0), so the list
        // must hold at least one marker.
        setupSpinners();
        updatePassbyText();

        //Load route planning parameters
        carIconGrey = resources.getDrawable(R.drawable.ic_directions_car_grey600_24dp);
        bikeIconGrey = resources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp);
        walkIconGrey = resources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp);
        carIconBlack = resources.getDrawable(R.drawable.ic_directions_car_black_24dp);
        bikeIconBlack = resources.getDrawable(R.drawable.ic_directions_bike_black_24dp);
        walkIconBlack = resources.getDrawable(R.drawable.ic_directions_walk_black_24dp);

        // Only the car icon is set here; the bike and walk icons keep their layout drawables until
        // a mode is clicked.
        driveIcon.setImageDrawable(carIconBlack);
        travelMode = "driving";

        interstitialAd = null;
        // The ad helper exists only for installs matching isOldUnpaidInstall and stays null
        // otherwise, which onPause checks.
        if (HikingUtils.isOldUnpaidInstall(this)) {
            interstitialAd = new InterstitialAdHelper(this, 0.7);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        logEvent("resume_navigate");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        // The ad shows only when the activity is finishing (navigate or back), not on an ordinary
        // pause.
        if (isFinishing() && (interstitialAd != null)) {
            Log.d(mTAG, "display Interstitial Ad-----");
            interstitialAd.show();
        }
    }

    // Fill the starting and end point spinners with the marker titles.
    private void setupSpinners() {
        ArrayList<String> locations = new ArrayList<>();
        // One title per marker in list order, so a spinner position equals a marker index.
        for (MarkerBean mb : MyApplication.markers) {
            locations.add(mb.getTitle());
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, locations);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fromSpinner.setAdapter(spinnerAdapter);
        toSpinner.setAdapter(spinnerAdapter);

        // Set the starting point as the first to be the default starting point
        fromIndex = -1;
        // Both spinners share one adapter, so they always list the same titles.
        fromSpinner.setOnItemSelectedListener(new FromSelectionListener(this));
        fromSpinner.setSelection(0);//current position by default

        // Set the last point as the end point to be the default end point
        toIndex = -1;
        toSpinner.setOnItemSelectedListener(new ToSelectionListener(this));
        // With an empty marker list this index would be -1.
        toSpinner.setSelection(locations.size() - 1); // end position by default
    }

    // This method updates the description text view
    private void updatePassbyText() {
        int totalMarkers = MyApplication.markers.size();
        StringBuilder waypoints = new StringBuilder(totalMarkers * 30);
        int i = 0;
        // Index 0 is skipped when its title is the current_position string, so the user's own
        // location is never listed as a pass-by point.
        if (MyApplication.markers.get(0).getTitle().equals(getString(R.string.current_position)))
            i = 1;

        for (; i < totalMarkers; i++) {
            waypoints.append(MyApplication.markers.get(i).getTitle());
            waypoints.append(", ");
        }

        // trim off the last ", " characters
        int startIndex = 0;
        // Drops the trailing ", "; Math.max keeps the index at 0 or more for an empty builder.
        // E.g. "A, B, " has length 6, giving substring(0, 4) = "A, B".
        int stopIndex = Math.max(startIndex, waypoints.length() - 2);
        passbyNames = waypoints.substring(startIndex, stopIndex);

        ((TextView) findViewById(R.id.tvPassby)).setText(passbyNames);
    }

    private void navigate() {
        int totalMarkers = MyApplication.markers.size();
        StringBuilder waypoints = new StringBuilder(totalMarkers * 25);

        boolean isFirst = false;
        // Same skipping rule for index 0 as in updatePassbyText.
        int i = MyApplication.markers.get(0).getTitle().equals(getString(R.string.current_position)) ? 1 : 0;
        for (; i < totalMarkers; i++) { // 0 is skipped when it is the current position
            if (i == fromIndex || i == toIndex) continue;
            // isFirst is true once an entry has been written; ";" goes before every entry after
            // the first. Latitude and longitude are also separated by ";", so two waypoints give
            // "lat1;lon1;lat2;lon2".
            if (isFirst)
                waypoints.append(";");
            else
                isFirst = true;

            MarkerBean mb = MyApplication.markers.get(i);

            waypoints.append(coordFormat.format(mb.getLatitude()));
            waypoints.append(";");
            waypoints.append(coordFormat.format(mb.getLongitude()));
        }

        String naviInfo = "From:" + fromLabel +
                ", To:" + toLabel +
                ", Passby:" + passbyNames +
                ", Mode:" + travelMode;

        Intent returnIntent = new Intent();
        // The caller reads the extra by position: mode, origin, destination, waypoints, summary.
        String[] params = {travelMode, originName, destinationName,
                waypoints.toString(), naviInfo};

        returnIntent.putExtra("com.privilia.android.chinahiking.navigationParams", params);
        // The caller must match this result code to take the parameters.
        setResult(10, returnIntent);
        finish();
    }

    public void logEvent(String type) {
        MobclickAgent.onEvent(this, type);
    }

    // This method handles event telling the app what button was clicked
    @Override
    public void onClick(View v) {
        // The selected mode's icon turns black and the other two turn grey; the navigate button
        // sends the plan.
        switch (v.getId()) {
            case R.id.ivDriving:
                travelMode = "driving";

                driveIcon.setImageDrawable(carIconBlack);
                bikeIcon.setImageDrawable(bikeIconGrey);
                walkIcon.setImageDrawable(walkIconGrey);

                break;

            case R.id.ivBicycling:
                travelMode = "bicycling";

                driveIcon.setImageDrawable(carIconGrey);
                bikeIcon.setImageDrawable(bikeIconBlack);
                walkIcon.setImageDrawable(walkIconGrey);
                break;

            case R.id.ivWalking:
                travelMode = "walking";

                driveIcon.setImageDrawable(carIconGrey);
                bikeIcon.setImageDrawable(bikeIconGrey);
                walkIcon.setImageDrawable(walkIconBlack);
                break;

            case R.id.btnNavigate:
                navigate();
                break;

            default:
                break;
        }
    }
}
