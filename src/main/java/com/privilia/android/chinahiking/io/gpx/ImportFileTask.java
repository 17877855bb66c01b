/*
 * Runs a GPX import through GpxHandler on a background thread and reports the result to
 * ImportActivity. doInBackground returns 1 when parsing succeeds and -1 for any exception, keeping
 * the exception text. onPostExecute shows a hint chosen by that result and by the handler's point
 * count, and marks the route list stale on success. It then deletes the file if requested and
 * finally calls onImportComplete.
 */
package com.privilia.android.chinahiking.io.gpx;

import android.os.AsyncTask;
import android.util.Log;

import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.io.ImportActivity;

import java.io.File;

/**
 * An asynchronous task that imports a GPX file and optionally deletes the
 * file afterwards.
 */
public class ImportFileTask extends AsyncTask<Void, String, Integer> {
    private ImportActivity activity;
    private String path;
    private String errorMessage;
    private GpxHandler handler;
    private boolean deleteAfter;

    public ImportFileTask(ImportActivity activity, TrackDatabase database, String path, boolean deleteAfter) {
        this.activity = activity;
        this.path = path;
        // Kept as a field so onPostExecute can read routeName and pointCount after parsing.
        handler = new GpxHandler(activity, database, path);
        this.deleteAfter = deleteAfter;
    }

    private void notifyComplete() {
        if (activity != null && !activity.isFinishing()) {
            activity.onImportComplete();
        }
    }

    private void logEvent(String category) {
        if (activity != null) {
            activity.logEvent(category);
        }
    }

    private void showHint(String message) {
        if (activity != null && !activity.isFinishing()) {
            activity.showHint(message);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Log.d("ChinaHiking", "---begin to read gpx of " + path);
        try {
            handler.parse();
            return Integer.valueOf(1);
        } catch (Exception e) {
            errorMessage = e.toString();
            Log.e("ChinaHiking", "Exception:", e);
            return Integer.valueOf(-1);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // -1 comes only from an exception in doInBackground.
        if (result == -1) {
            logEvent("Import_gpx_error");
            showHint(activity.getString(R.string.gpx_import_error) + ": " + errorMessage);
            activity.onImportFailed();
        } else {
            // Only track points are counted, so a file holding only waypoints is reported as
            // having no locations and calls onImportFailed, even though its markers were stored.
            if (handler.pointCount > 0) {
                logEvent("Import_gpx_success");
                showHint(activity.getString(R.string.gpx_import_hint, handler.routeName, handler.pointCount));
            } else {
                logEvent("Import_gpx_nothing");
                showHint(activity.getString(R.string.gpx_import_no_locations));
                activity.onImportFailed();
            }

            // Set whenever parsing did not throw, including when no points were imported.
            MyApplication.routesImported = true;
            MyApplication.routeListStale = true;
        }

        // Delete the file if requested.
        if (deleteAfter) {
            // The deletion uses a plain file path; for a content URI the call returns false and is
            // logged as a failure.
            if (new File(path).delete()) {
                Log.d("ChinaHiking", "Deleted: " + path);
            } else {
                Log.e("ChinaHiking", "Failed to delete " + path);
                logEvent("Error_remove_file");
            }
        }

        // Runs after both success and failure, always after the failure callback.
        notifyComplete();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (activity != null && !activity.isFinishing()) {
            activity.showHint(values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.showHint(path);
    }
}
