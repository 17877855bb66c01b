/*
 * Builds paths under a chinaHiking folder on external storage, creates directories there, and asks
 * the media scanner to index a file.
 */
package com.privilia.android.chinahiking.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * Prefixes a separator and chinaHiking, then appends each segment. buildPath("images") gives
     * /chinaHiking/images on a slash-separated system, and no arguments give /chinaHiking.
     */
    public static String buildPath(String... paths){
        StringBuilder sb = new StringBuilder();
        sb.append(File.separatorChar);
        sb.append("chinaHiking");
        for (String path : paths) {
            sb.append(File.separatorChar);
            sb.append(path);
        }
        return sb.toString();
    }

    public static boolean isExistingDirectory(File dir){
        return dir.exists() && dir.isDirectory();
    }

    public static boolean ensureDirectory(File dir){
        if(isExistingDirectory(dir)) return true;
        // mkdirs also creates missing parents and returns false when creation fails.
        return dir.mkdirs();
    }

    public static String getStoragePath(String... paths){
        return Environment.getExternalStorageDirectory() + buildPath(paths);
    }

    public static File getImageDir(){
        return new File(getStoragePath("images"));
    }

    public static void scanMediaFile(Context context, Uri uri){
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        context.sendBroadcast(mediaScanIntent);
    }
}
