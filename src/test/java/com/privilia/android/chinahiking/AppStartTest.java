/*
 * Robolectric tests of the start flow. With both permissions granted, PermissionActivity must
 * start MainActivity4 and finish; the main screen is then built from that intent, and its toolbar,
 * bottom-navigation titles and visible texts are printed. Without permissions, the flow must show
 * a dialog titled with the app name and start no activity by component.
 */
package com.privilia.android.chinahiking;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.privilia.android.chinahiking.record.MainActivity4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: PermissionActivity hands on to the main screen, or asks and shows the exit dialog. Prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startWithPermissionsShowsMainScreen() {
		// The permissions are granted before the activity is built, so it finds them already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE);
		PermissionActivity start = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity4.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());

		MainActivity4 main = Robolectric.buildActivity(MainActivity4.class, next).setup().get();
		// Drains the main looper, so posted work has run before the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		Menu navigation = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu();
		StringBuilder shown = new StringBuilder("Main screen is up: ").append(main.getClass().getSimpleName())
				.append("\n  toolbar: ").append(toolbar.getVisibility() == View.VISIBLE ? "shown" : "hidden").append(", ").append(toolbar.getMenu().size()).append(" menu items").append("\n  bottom navigation:");
		for (int i = 0; i < navigation.size(); i++) shown.append(" [").append(navigation.getItem(i).getTitle()).append(']');
		shown.append("\n  texts:");
		appendTexts(main.getWindow().getDecorView(), shown);
		System.out.println(shown);
		// The only assertion on the main screen; the rest is printed output.
		assertTrue(navigation.size() > 0);
	}

	@Test
	public void deniedPermissionsShowExitDialog() {
		PermissionActivity start = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		start.findViewById(R.id.btnOk).performClick();
		start.findViewById(R.id.btnOk).performClick();
		start.onRequestPermissionsResult(23, new String[] {ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(start.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		// Drains every started intent; each must be implicit, which means the main screen was
		// never started.
		for (Intent started; (started = shadowOf(start).getNextStartedActivity()) != null; ) {
			assertEquals(null, started.getComponent());
		}
	}

	private static void appendTexts(View view, StringBuilder out) {
		// Hidden views, and everything under them, are skipped; the texts are collected
		// depth-first.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) appendTexts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
