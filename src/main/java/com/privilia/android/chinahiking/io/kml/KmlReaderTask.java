/*
 * Imports a KML or KMZ file in the background and reports the result to an ImportActivity. The
 * constructor builds a KmlReader for the file. doInBackground parses the file and records either
 * the embedded photo count or the exception text. onPostExecute runs on the UI thread: it logs a
 * status, shows a hint, sets the global route flags, optionally deletes the source file and
 * finally tells the activity the import is complete. publishMessage lets code outside the task
 * post progress text, which onProgressUpdate shows as a hint.
 */
package com.privilia.android.chinahiking.io.kml;

import android.os.AsyncTask;
import android.util.Log;

import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.io.ImportActivity;

import java.io.File;

public class KmlReaderTask extends AsyncTask<Void, String, Integer> {
    private String filePath;
    private ImportActivity activity;
    private KmlReader parser;
    private boolean deleteAfter;
    /**
     * Stays -1 unless parsing succeeds; any value below 1 selects the plain hint without a photo
     * count.
     */
    private int kmzCount = -1; //embedded photos
    private String errorMessage;

    public KmlReaderTask(ImportActivity activity, TrackDatabase db, String filePath, String fileType, boolean deleteAfter) {
        this.activity = activity;
        this.filePath = filePath;
        parser = new KmlReader(activity, db, filePath, fileType, false);
        this.deleteAfter = deleteAfter;
    }

    private void hideProgress() {
        if (activity != null && !activity.isFinishing()) {
            activity.onImportComplete();
        }
    }

    private void setStatus(String status) {
        if (activity != null) {
            activity.logEvent(status);
        }
    }

    private void showResult(String msg) {
        if (activity != null && !activity.isFinishing()) {
            activity.showHint(msg);
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        Log.d("ChinaHiking", "---begin to read kml/kmz of " + filePath);
        int result;
        try {
            parser.parseFile();
            kmzCount = parser.getPhotoCount();
            result = 1;
        } catch (Exception e) {
            Log.e("ChinaHiking", "parse kml/kmz error", e);
            result = -1;
            // The exception text is kept so onPostExecute can append it to the error message shown
            // to the user.
            errorMessage = e.toString();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.d("ChinaHiking", "---onPostExecute--- ");
        // A parse failure shows the error text and offers the send-mail button; the global route
        // flags are left unchanged.
        if (result == -1) {//error
            setStatus("Import_kml_error");
            showResult(activity.getString(R.string.gpx_import_error) + ": " + errorMessage);
            activity.showSendMailButton();
        } else {
            // A parse that saved no locations still counts as a successful run, so the route flags
            // below are set in that case too.
            setStatus(parser.savedCount > 0 ? "Import_kml_success" : "Import_kml_nothing");
            if (parser.savedCount < 1) {
                showResult(activity.getString(R.string.gpx_import_no_locations));
                activity.showSendMailButton();
            } else {
                // With kmzCount -1 or 0 the hint takes the route name and saved count; with, say,
                // 3 photos the KMZ hint also takes 3.
                String s = kmzCount < 1 ? activity.getString(R.string.gpx_import_hint, parser.routeName, parser.savedCount) :
                        activity.getString(R.string.kmz_import_hint, parser.routeName, parser.savedCount, kmzCount);
                showResult(s);
            }

            MyApplication.routesImported = true;
            MyApplication.routeListStale = true;
        }
        // Deletion runs after both success and failure; a failed delete is only logged and
        // reported as a status.
        if (deleteAfter) {
            File f = new File(filePath);
            boolean ret = f.delete();
            if (ret) {
                Log.d("ChinaHiking", "Deleted: " + filePath);
            } else {
                Log.e("ChinaHiking", "Failed to delete " + filePath);
                setStatus("Error_remove_file");
            }
        }
        // Runs last, so the result hint is already shown before the activity is told the import is
        // complete.
        hideProgress();
    }

    /**
     * Exposes the protected publishProgress so a background caller can post text; AsyncTask
     * delivers it to onProgressUpdate on the UI thread.
     */
    public void publishMessage(String message) {
        publishProgress(message);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        Log.d("ChinaHiking", "KmlReaderTask: onProgressUpdate:" + values[0]);
        if (activity != null && !activity.isFinishing()) {
            activity.showHint(values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
