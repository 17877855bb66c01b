/*
 * Shows toasts using the custom mytoast layout instead of the default toast view. One overload
 * takes a string resource id and keeps the default position. The other takes text and also sets
 * the toast's position.
 */
package com.privilia.android.chinahiking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {

	public static void showToast(Context context, int resId, int duration) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the Toast takes the view as its own.
		View toastLayout = inflater.inflate(R.layout.mytoast, null);
		TextView message = (TextView) toastLayout.findViewById(R.id.tvToast);
		message.setText(resId);

		Toast toast = new Toast(context);
		toast.setView(toastLayout);
		toast.setDuration(duration);
		toast.show();
	}

	public static void showToast(Context context, CharSequence s, int duration) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastLayout = inflater.inflate(R.layout.mytoast, null);
		TextView message = (TextView) toastLayout.findViewById(R.id.tvToast);
		message.setText(s);

		Toast toast = new Toast(context);
		toast.setView(toastLayout);
		toast.setDuration(duration);
		// 17 is Gravity.CENTER. The y offset of 500 moves the toast that many pixels below the
		// center.
		toast.setGravity(17, 0, 500);
		toast.show();
	}
}
