/*
 * For a content URI, reads the provider's display-name column from the first row. When the scheme
 * differs, or the query gives no cursor or no row, it falls back to the last path segment, which
 * can be null for a URI without a path.
 */
package com.privilia.android.chinahiking.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public class UriUtils {

    /**
     * The display name of a content URI, or the last path segment of any other URI.
     */
    public static String getFileName(Context context, Uri uri) {
        String fileName = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    fileName = cursor.getString(0);
                }
                cursor.close();
            }
        }
        if (fileName == null) {
            fileName = uri.getLastPathSegment();
        }
        return fileName;
    }
}
