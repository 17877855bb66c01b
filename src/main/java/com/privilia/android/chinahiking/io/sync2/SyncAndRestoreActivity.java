/*
 * Uploads recorded routes as KML or KMZ files to a Google Drive folder titled chinaHiking, or
 * downloads KML/KMZ files from it, chosen by the action field. Confirm disables the controls,
 * signs in with two Drive scopes, builds a DriveResourceClient and requests the root folder. Each
 * Drive step starts a Task whose listener objects call the next method here, so shared state
 * (folders, contents, buffer, indexes) sits in package-private fields. Uploads advance route by
 * route through syncTrack and createDriveFile; restores walk the query buffer through restoreTrack
 * and downloadFile. finishWithMessage ends runs and re-enables the controls.
 */
package com.privilia.android.chinahiking.io.sync2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.InterstitialAdHelper;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.bean.PhotoBean;
import com.privilia.android.chinahiking.io.kml.KmlReader;
import com.privilia.android.chinahiking.io.kmz.KmzWriter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.Task;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;

public class SyncAndRestoreActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * A new instance is opened in each onResume and closed in onPause, so it is only usable while
     * the screen is resumed.
     */
    protected TrackDatabase syncHelper;
    private TextView progressText;
    private TextView progressSubText;
    TextView hintView;
    private ProgressBar progressBar;
    KmzWriter kmzWriter;
    CheckBox photoTogetherBox;
    /**
     * Index of the next route to upload. Each syncTrack call uses the value and then advances it
     * with a post-increment.
     */
    int syncIndex = 0;
    private RadioGroup syncRestoreGroup;
    /**
     * startSync first loads the saved checkpoint into this field; syncTrack then overwrites it
     * with the current route's begin time, which CreateFileSuccessListener saves after the upload.
     */
    long beginTime;
    /**
     * Local id of the route being uploaded; the new DriveId is stored against it.
     */
    long routeId;
    Button confirmButton;
    private Button okButton;
    private List<MyRouteBean> routes;
    private int routeCount;
    private SimpleDateFormat timestampFormat;
    // 11 = sync, 19 = restore
    int action;

    String fileName;
    String mimeType;
    private InterstitialAdHelper interstitialAd;

    /**
     * Switches the bar from indeterminate to a full 100 of 100, so the bar looks finished on every
     * outcome.
     */
    private void setProgressComplete() {
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
    }

    /**
     * Does nothing when syncHelper is null or its database is not open.
     */
    private void startSync() {
        if (syncHelper!=null && syncHelper.isDatabaseOpen()) {
            // 0 is the default when no upload has saved a checkpoint yet.
            beginTime = HikingUtils.getPrefLong(this, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", 0L);
            routes = syncHelper.getRoutesAfter(beginTime);
            routeCount = routes.size();
            // An empty route list ends the run at once.
            if (routeCount <1) {
                finishWithMessage(getString(R.string.no_tracks_to_sync));
            }
            else {
                syncIndex = 0;
                // Calls syncTrack(0) and leaves syncIndex at 1 for CreateFileSuccessListener.
                syncTrack(syncIndex++);
            }
        }
    }
    /**
     * With the "_yyyyMMddHHmmss" pattern, a route named Ridge gets a name of the form
     * Ridge_yyyyMMddHHmmss plus the extension.
     */
    private String formatTimestamp(long time) {
        return timestampFormat.format(new Date(time));
    }

    /**
     * Set to this in onCreate; listeners use it as a Context, and so do the preference and
     * analytics calls.
     */
    Activity activity;

    /**
     * Reuses the last signed-in account only if it already holds both Drive scopes. Otherwise it
     * launches the Google sign-in screen, whose result comes back through onActivityResult.
     */
    protected void requestSignIn() {
        Set<Object> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initDriveClient(signInAccount);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();
            Intent intent = GoogleSignIn.getClient(this, signInOptions).getSignInIntent();
            // 191: sign-in request code
            startActivityForResult(intent, 191);
        }
    }

    /**
     * Only the sign-in request code is handled; other codes fall through and do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 191:
                if (resultCode != RESULT_OK) {
                    // Sign-in failed, so stop the progress and re-enable the controls
                    Log.e("ChinaHiking", "Sign-in failed. resultCode:" + resultCode);
                    finishWithMessage("Sign-in failed. resultCode:" + resultCode);
                    return;
                }

                // The task is read at once with isSuccessful, so a failed or incomplete task is
                // treated as a failed sign-in.
                Task<GoogleSignInAccount> getAccountTask =
                        GoogleSignIn.getSignedInAccountFromIntent(data);
                if (getAccountTask.isSuccessful()) {
                    initDriveClient(getAccountTask.getResult());
                } else {
                    Log.e("ChinaHiking", "Sign-in failed-2.");
                    finishWithMessage("Sign-in failed.");
                }
        }
    }

    private DriveResourceClient driveClient;

    /**
     * The client is built on the application context, then the folder lookup chain starts.
     */
    private void initDriveClient(GoogleSignInAccount signInAccount) {
        driveClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        requestRootFolder();
    }

    /**
     * restoreTrack passes the file extension as title. RestoreDownloadListener receives the reader
     * and the DriveId to handle the opened contents.
     */
    private void downloadFile(DriveId driveId, String title) {
      KmlReader reader = new KmlReader(activity, syncHelper, "", title,true);
      // 268435456: open the file read-only
      driveClient.openFile(driveId.asDriveFile(),
                268435456, new RestoreDownloadListener(this, reader, driveId));
    }


    /**
     * Looks for untrashed folders titled chinaHiking, newest modified first, so if several exist
     * the first result is the most recently modified one.
     */
    void findChinaHikingFolder(DriveFolder rootFolder) {
        SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.MODIFIED_DATE).build();
        Query q = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.TRASHED, false),
                        Filters.eq(SearchableField.TITLE, "chinaHiking"),
                        Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder")
                ))
                .setSortOrder(sortOrder)
                .build();
        // Only direct children of rootFolder are searched.
        Task<MetadataBuffer> queryTask = driveClient.queryChildren(rootFolder, q);

        queryTask.addOnSuccessListener(this, new TracksFolderQueryListener(this));
        queryTask.addOnFailureListener(this, new TracksFolderFailureListener(this));
    }

    DriveFolder tracksFolder;


    /**
     * tracksFolder must be set before this is called. On success the upload chain moves to the
     * next route. On failure the run ends with a message.
     */
    void createDriveFile(MetadataChangeSet metadata, DriveContents fileContents) {
        Log.d("ChinaHiking", "begin to createGoogleDriveFile---- ");
            // create the file in the tracks folder
        Task<DriveFile> task =
                    driveClient.createFile(tracksFolder, metadata, fileContents);
        // The activity-scoped overloads let the Tasks library detach these listeners when the
        // activity stops.
        task.addOnSuccessListener(this, new CreateFileSuccessListener(this));
        task.addOnFailureListener(this, new CreateFileFailureListener(this));
    }
    private void logEvent(String eventName){
        MobclickAgent.onEvent(activity, eventName);
    }
    /**
     * The count is sent as a string parameter under "route_number".
     */
    private void logRouteEvent(String eventName,int routeCount){
        HashMap<String, String> map=new HashMap<String, String>();
        map.put("route_number", String.valueOf(routeCount));
        MobclickAgent.onEvent(activity, eventName,map);
    }
    /**
     * Builds the KMZ: doc.kml comes first, then the photos taken between the writer's begin and
     * end times. After an IOException, onPostExecute ends the run without an upload.
     */
    class KmzExportTask extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... strings) {
            try {
                publishProgress("writing kmz file.");
                // doc.kml is written through a PrintWriter that wraps the zip stream, so
                // writeKmlBody's output lands inside this entry; closeEntry ends it before any
                // photo entries start.
                ZipEntry  docKml = new ZipEntry("doc.kml");
                kmzWriter.zipStream.putNextEntry(docKml);
                kmzWriter.writer = new PrintWriter(kmzWriter.zipStream);
                kmzWriter.writeKmlBody();
                kmzWriter.zipStream.closeEntry();

                Log.d("ChinaHiking", "begin to write photo files ");
                // Only photos taken between the writer's begin and end times are added. A null
                // result skips this step and still counts as success.
                ArrayList<PhotoBean> photos = HikingUtils.queryPhotos(kmzWriter.contentResolver, kmzWriter.beginTime, kmzWriter.endTime);
                if (photos != null) {
                    int c = photos.size();
                    Log.d("ChinaHiking", "photo count=" + c);
                    for (int i = 0; i < c; i++) {
                        String path = photos.get(i).getPath();
                        String oneProgress = (i + 1) + "/" + c + ": "+path;
                        publishProgress(oneProgress);
                        kmzWriter.writePhoto(kmzWriter.zipStream, path);
                    }
                } else
                    Log.d("ChinaHiking", "No photoes!----");

                publishProgress("Done: " + kmzWriter.kmzPath);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ChinaHiking", "IO Exception when writing kmz file", e);
                // null tells onPostExecute the archive failed. The finally block still closes the
                // stream before this returns.
                return null;
            }
            finally {
                // Closing the zip stream runs on both success and IOException; a close error is
                // only logged.
                if (kmzWriter.zipStream != null) {
                    try {
                        kmzWriter.zipStream.close();
                    } catch (IOException e) {
                        Log.e("ChinaHiking", "unable to close kmz output stream.");
                    }
                }
            }
            // An empty string marks success, as distinct from null.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
           Log.d("ChinaHiking", "-onPostExecute:");
            if (s == null) {
                // Discards the unused Drive contents so that no partial file is committed.
                driveClient.discardContents(fileContents);
                finishWithMessage("IO Exception when writing kmz file");
                return;
            }
            // null keeps the main progress line and "" clears the per-photo line.
            setProgressTexts(null,"");
            createDriveFile(fileMetadata , fileContents);
        }

        @Override
        protected void onPreExecute() {
           Log.d("ChinaHiking", "-----onPreExecute:");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the first value is shown; each publishProgress call here passes one string.
            String p=values[0];
            Log.d("ChinaHiking", "-onProgressUpdate:"+p);
            setProgressTexts(null,p);
        }
    }
    /**
     * Drive contents for the current route's upload. The KMZ task discards them on failure or
     * hands them to createDriveFile.
     */
    DriveContents fileContents;

    MetadataChangeSet fileMetadata;


    void showProgressMessage(String message) {
        progressText.setText(message);
        progressSubText.setText("");
    }

    /**
     * Used by the success and failure paths of both sync and restore. It leaves the bar full and
     * re-enables confirm and the mode group so another run can start.
     */
    void finishWithMessage(String message) {
        setProgressComplete();
        progressText.setText(message);
        progressSubText.setText("");
        confirmButton.setEnabled(true);
        syncRestoreGroup.setEnabled(true);
    }

    /**
     * Position in driveFileList. It starts at -1 and each advance is a pre-increment passed
     * straight to restoreTrack.
     */
    int restoreIndex;
    long modifiedTime;
    /**
     * Negative indexes are ignored. Reaching restoreCount releases the buffer and reports the
     * result. For example, with 3 files, restoreTrack(3) releases the buffer and shows the
     * restored count, or the empty message if it is 0.
     */
    final void restoreTrack(int i) {
        if ( i <0)
            return;
        if (i >= restoreCount) {
            driveFileList.release();
            if (restoredCount == 0)
                finishWithMessage(getString(R.string.no_tracks_to_restore));
            else
                finishWithMessage(getString(R.string.restore_success, restoredCount));
            // Logged even when nothing was restored.
            logRouteEvent("Success_restore",restoredCount);
            return ;
        }
        // The buffer is still valid here because it is only released once i reaches restoreCount.
        Metadata metadata = driveFileList.get(i);

        DriveId id = metadata.getDriveId();

        // A file is downloaded only if it is not a folder and no local route already holds its
        // DriveId. Uploads record their DriveId, so tracks sent from this phone are not restored
        // again.
        if (!metadata.isFolder() && !syncHelper.routeExistsByDriveId(id.encodeToString())) {
            Log.d("ChinaHiking", "SAR: To restore: " + metadata.getTitle()+ ".  "+metadata.getMimeType());
            modifiedTime = metadata.getModifiedDate().getTime();
            // Passes the file extension, not the title, as the name given to KmlReader.
            downloadFile(id, metadata.getFileExtension());
        } else {
            Log.d("ChinaHiking", "SAR: File existed in the phone: " + metadata.getTitle()+ ".  "+metadata.getMimeType());
            // A skipped file moves straight to the next index by a recursive call, so a run of
            // skipped files nests one call per file.
            restoreTrack(++restoreIndex);
        }
    }

    /**
     * Index i runs from 0 to routeCount. For example, with 2 routes, syncTrack(0) and syncTrack(1)
     * upload and syncTrack(2) ends with the success message.
     */
    final void syncTrack(int i) {
        if (i <0)
            return;
        if (i >= routeCount) {
            finishWithMessage(getString(R.string.sync_success, routeCount));
            logRouteEvent("Success_sync",routeCount);
            return;
        }
        MyRouteBean r = routes.get(i);

        // When checked, the file is a KMZ that can carry photos; otherwise it is plain KML. Both
        // names share the route-name-plus-timestamp form.
        if (photoTogetherBox.isChecked()) {
            fileName = r.getRouteName() + formatTimestamp(r.getBeginTime()) + ".kmz";
            mimeType = "application/vnd.google-earth.kmz";
        }
        else {
            fileName = r.getRouteName() + formatTimestamp(r.getBeginTime())+".kml";
            mimeType = "application/vnd.google-earth.kml+xml";
        }

        // These fields are read by CreateFileSuccessListener after the upload, so they must
        // describe the route being sent.
        beginTime = r.getBeginTime();
        routeId = r.getLid();
        MyApplication.currentRoute =r;

        setProgressTexts(
                getString(R.string.sync_index_date, i + 1,routeCount, HikingUtils.formatTimestamp(beginTime, 19)),
                fileName
                );

        // FileContentCreatedListener continues from the new empty contents;
        // CreateFileContentFailureListener handles failure.
        Task<DriveContents> tsk = driveClient.createContents();
        tsk.addOnSuccessListener(this, new FileContentCreatedListener(this));
        tsk.addOnFailureListener(this, new CreateFileContentFailureListener(this));


    }


    DriveFolder rootFolder;

    /**
     * rootFolder must already be set; the new folder's listeners take over from here.
     */
    final void createChinaHikingFolder() {
        // create the tracks folder in the root folder
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle("chinaHiking")
                .setMimeType("application/vnd.google-apps.folder")
                .build();
        Task<DriveFolder> task = driveClient.createFolder(rootFolder, changeSet);

        task.addOnSuccessListener(this, new CreateTracksFolderSuccessListener(this));
        task.addOnFailureListener(this, new CreateTracksFolderFailureListener(this));
    }

    /**
     * Any action other than 11 or 19 does nothing and leaves the progress running.
     */
    final void startAction() {
        if (action == 11)
            startSync();
        else if (action == 19)
            queryTracksToRestore();
    }

    /**
     * Disables the controls until finishWithMessage re-enables them, so a second run cannot start
     * while one is in progress.
     */
    private void beginProgress() {
        syncRestoreGroup.setEnabled(false);
        confirmButton.setEnabled(false);
        findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        setProgressTexts("","");
    }
    /**
     * Lists KML and KMZ files in tracksFolder modified strictly after PREFS_RESTORE_TIME, oldest
     * first. A default of 0 puts the cutoff at the epoch.
     */
    private void queryTracksToRestore() {
        SortOrder sortOrder = new SortOrder.Builder().addSortAscending(SortableField.MODIFIED_DATE).build();

        long lastRestoreTime = HikingUtils.getPrefLong(activity, "PREFS_RESTORE_TIME",0L);

        Log.d("ChinaHiking", "Query from "+HikingUtils.formatTimestamp(lastRestoreTime, 19));

        Query q =new Query.Builder()
                .addFilter(Filters.and(
                        Filters.or(
                                Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-earth.kml+xml"),
                                Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-earth.kmz")
                        ),
                        Filters.greaterThan(SearchableField.MODIFIED_DATE, new Date(lastRestoreTime))
                ))
                .setSortOrder(sortOrder)
                .build();
        Task<MetadataBuffer> queryTask = driveClient.queryChildren(tracksFolder, q);

        // activity is the same object as this, so these listeners are also scoped to this screen.
        queryTask.addOnSuccessListener(activity, new QuerySuccessListener(this));
        queryTask.addOnFailureListener(activity, new QueryFailureListener(this));
    }

    /**
     * Owned by this screen after the query succeeds, and released when restore finishes or finds
     * no files.
     */
    MetadataBuffer driveFileList;
    int restoreStep;
    private int restoreCount;
    /**
     * Reset to 0 in startRestore; its value at the end selects the empty message or the success
     * message.
     */
    int restoredCount;

    private void requestRootFolder() {
        Task<DriveFolder> rootFolderTask = driveClient.getRootFolder();

        rootFolderTask.addOnSuccessListener(this, new RootFolderSuccessListener(this));
        rootFolderTask.addOnFailureListener( this, new RootFolderFailureListener(this));
    }
    /**
     * Requires driveFileList to be set. It counts the entries, resets the counters and starts at
     * index 0 through the -1 pre-increment.
     */
    final void startRestore() {
        restoreCount = driveFileList.getCount();
        restoreStep = 1;
        restoredCount = 0;
        Log.d("ChinaHiking", "SAR: "+String.valueOf(restoreCount) + " tracks need restored.");
        if (restoreCount < 1) {
            driveFileList.release();
            finishWithMessage(getString(R.string.no_tracks_in_google_drive));
        }
        else {
            restoreIndex = -1;
            restoreTrack(++restoreIndex);
        }
    }

    /**
     * Continue dismisses the Wi-Fi hint and shows the sync/restore panel even off Wi-Fi. Set Wi-Fi
     * opens the system settings. Confirm locks the UI, logs the chosen action and starts sign-in.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnContinue:

                findViewById(R.id.llWifiHint).setVisibility(View.GONE);
                findViewById(R.id.llSyncRestore).setVisibility(View.VISIBLE);
                findViewById(R.id.llProgress).setVisibility(View.GONE);
                break;

            case R.id.btnOk:
                finish();
                break;

            case R.id.btnSetWifi:
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                this.startActivity(intent);
                break;

            case R.id.btnConfirm:

                beginProgress();
                if (action == 11)
                    logEvent("Sync");
                else if(action == 19)
                    logEvent("Restore");

                requestSignIn();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_and_restore);
        activity = this;
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default locale is used for the digits in upload file names.
        timestampFormat = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
        syncRestoreGroup = (RadioGroup) findViewById(R.id.rgSyncRestore);
        hintView = (TextView) findViewById(R.id.tvSyncRestoreHint);
        hintView.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.tvProgress1);
        progressSubText = (TextView) findViewById(R.id.tvProgress2);

        photoTogetherBox = (CheckBox) findViewById(R.id.cbxPhotoTogether);
        photoTogetherBox.setVisibility(View.GONE);

        confirmButton = (Button) findViewById(R.id.btnConfirm);
        // Confirm starts disabled.
        confirmButton.setEnabled(false);
        okButton = (Button) findViewById(R.id.btnOk);
        okButton.setVisibility(View.GONE);
        findViewById(R.id.llProgress).setVisibility(View.GONE);
        findViewById(R.id.btnContinue).setOnClickListener(this);
        findViewById(R.id.btnSetWifi).setOnClickListener(this);
        findViewById(R.id.btnConfirm).setOnClickListener(this);
        findViewById(R.id.btnOk).setOnClickListener(this);

        ((RadioGroup) findViewById(R.id.rgSyncRestore)).setOnCheckedChangeListener(
                new SyncModeChangeListener(this));

        interstitialAd = null;
        // The interstitial is prepared only for installs that HikingUtils reports as old and
        // unpaid.
        if (HikingUtils.isOldUnpaidInstall(this)) {
            interstitialAd = new InterstitialAdHelper(this, 0.5);
        }
    }

    /**
     * Closes the database before super.onPause. The ad is shown only when the screen is finishing,
     * not when it is merely paused.
     */
    @Override
    protected void onPause() {

        if (syncHelper != null) {
            syncHelper.closeDatabase();
        }
        super.onPause();
        if (isFinishing() && interstitialAd != null) {
            Log.d("ChinaHiking", "display Interstitial Ad-----");
            interstitialAd.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ChinaHiking", "SAR onResume-----");
        // A fresh database is opened on every resume to match the close in onPause.
        syncHelper = new TrackDatabase(this);
        syncHelper.open();

        // Off Wi-Fi, the hint replaces the sync/restore panel until Continue is pressed.
        if (HikingUtils.isOnWifi(this)) {
            findViewById(R.id.llWifiHint).setVisibility(View.GONE);
            findViewById(R.id.llSyncRestore).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llWifiHint).setVisibility(View.VISIBLE);
            findViewById(R.id.llSyncRestore).setVisibility(View.GONE);
        }
    }

    /**
     * A null argument leaves that line unchanged; an empty string clears it.
     */
    public void setProgressTexts(String s, String s2) {
        if (s!=null)
            progressText.setText(s);
        if (s2!=null)
            progressSubText.setText(s2);
    }

    /**
     * Only logs. The activity-scoped Task listeners are detached by the Tasks library at this
     * point, so Drive results arriving later do not reach them.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaHiking", "SyncAndRestore:onStop---");
    }
}
