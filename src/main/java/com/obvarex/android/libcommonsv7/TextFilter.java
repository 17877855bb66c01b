package com.obvarex.android.libcommonsv7;

public class TextFilter {

    /**
     * Replaces quotes with '`' and line breaks with spaces, so the text is safe inside the JSON
     * and URLs it is sent in.
     */
    public static String filter(String text) {
        return text.replace('\'', '`').replace('"', '`').replace('\n', ' ').replace('\r', ' ');
    }
}
