package com.obvarex.android.libcommonsv7;

import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

public class AppUtils {

    /**
     * Android id padded with zeros to 16 characters, upper case.
     */
    public static String getDeviceId(Context context) {
        return (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "0000000000000000")
                .substring(0, 16).toUpperCase(Locale.US);
    }

    /**
     * Trimmed text with quotes turned into '`' and line breaks into spaces.
     */
    public static String cleanText(String text) {
        return TextFilter.filter(text.trim());
    }
}
