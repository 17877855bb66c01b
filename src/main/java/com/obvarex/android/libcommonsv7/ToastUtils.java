/*
 * Shows a toast that uses the mytoast layout instead of the default look, with the tvToast text
 * set from a string resource id.
 */
package com.obvarex.android.libcommonsv7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.android.chinahiking.R;

/**
 * 描述：使用自定义布局显示的提示框
 */

public class ToastUtils {
    /**
     * Uses the short duration.
     */
    public static void showToast(Context context, int content) {
        showToast(context, content, Toast.LENGTH_SHORT);
    }

    /**
     * content is a string resource id, not text. during goes straight to setDuration, so it takes
     * Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, int content, int during) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so layout parameters on the layout's root are not applied.
        View myToastLayout = inflater.inflate(R.layout.mytoast,null);
        TextView tvToast = (TextView) myToastLayout.findViewById(R.id.tvToast);
        tvToast.setText(content);

        Toast toast = new Toast(context);
        toast.setView(myToastLayout);
        toast.setDuration(during);
        toast.show();
    }
}
