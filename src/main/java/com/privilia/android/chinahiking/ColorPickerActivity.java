/*
 * Lets the user choose the color of the route line, stored under the "pref_route_line_color"
 * preference. onCreate links the color wheel to its saturation/value bar and opacity bar, and
 * starts the wheel at the stored color, or at HikingUtils.BLUE_COLOR when none is stored. onClick
 * handles the three buttons and then always closes the screen. Confirm saves the wheel's current
 * color. Cancel only resets the wheel. Set Default writes BLUE_COLOR to the preference.
 */
package com.privilia.android.chinahiking;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

public class ColorPickerActivity extends AppCompatActivity implements ColorPicker.OnColorChangedListener, View.OnClickListener {
	private ColorPicker picker;
	private OpacityBar opacityBar;
	private SVBar saturationValueBar;
	/**
	 * Read once in onCreate so that Cancel can put the wheel back to the color the screen opened
	 * with.
	 */
	private int originalColor;

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color_picker);

		// setStatusBarColor exists only from API 21. It takes effect only when the translucent
		// flag is cleared and the window draws the system bar backgrounds.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		picker = (ColorPicker) findViewById(R.id.picker);
		saturationValueBar = (SVBar) findViewById(R.id.svbar);
		opacityBar = (OpacityBar) findViewById(R.id.opacitybar);

		// Attaching the bars links them to the wheel, so dragging either bar changes the color
		// that picker.getColor returns.
		picker.addSVBar(saturationValueBar);
		picker.addOpacityBar(opacityBar);
		picker.setOnColorChangedListener(this);

		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnSetDefault).setOnClickListener(this);
		findViewById(R.id.btnConfirm).setOnClickListener(this);

		originalColor = HikingUtils.getPrefInt(this, "pref_route_line_color", HikingUtils.BLUE_COLOR);

		picker.setOldCenterColor(originalColor);
		// Hiding the old center color leaves only the current pick in the middle of the wheel.
		picker.setShowOldCenterColor(false);
		picker.setColor(originalColor);
	}

	public void onClick(View view) {
		int color;
		switch (view.getId()) {
		case R.id.btnConfirm:
			color = picker.getColor();
			HikingUtils.setPrefInt(this, "pref_route_line_color", color);
			break;
		case R.id.btnCancel:
			picker.setColor(originalColor);
			break;
		// The value saved is BLUE_COLOR, the same fallback that onCreate reads with, so the next
		// open starts on blue.
		case R.id.btnSetDefault:
			color = HikingUtils.RED_COLOR;
			picker.setColor(color);
			color = HikingUtils.BLUE_COLOR;
			HikingUtils.setPrefInt(this, "pref_route_line_color", color);
			break;

		}

		// Reached after every click, matched or not. Cancel therefore closes the screen without
		// writing any preference.
		finish();
	}

	/**
	 * Registered in onCreate but has an empty body. The color is read only when Confirm is
	 * pressed.
	 */
	@Override
	public void onColorChanged(int color) {
	}
}
