/*
 * Exports the current route to Google Drive as a file named from the route's name and begin time
 * plus the given extension. startExport asks for sign-in, and with a signed-in account a
 * DriveResourceClient is built and the root folder is requested. Each later step (find or create
 * the chinaHiking folder, create contents, create the file) starts a Drive Task whose listeners
 * receive this exporter and call the next package-level method. KmzWriteTask fills the contents in
 * the background, then either uploads them or discards them. Status text goes to whichever screen
 * owns the export, through showMessage.
 */
package com.privilia.android.chinahiking.io.sync2;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.RoutePhotoActivity2;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.PhotoBean;
import com.privilia.android.chinahiking.entrance.RouteListActivity;
import com.privilia.android.chinahiking.io.kmz.KmzWriter;
import com.privilia.android.chinahiking.record.MainActivity4;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;

public class GoogleDriveExporter {
    /**
     * Owning screen: it scopes every Task listener registered here and decides where showMessage
     * and postDelayedMessage send their output.
     */
    Activity activity;
    TrackDatabase routeData;

    /**
     * Null until onSignedIn runs; every Drive step dereferences it, so none of them may be called
     * before sign-in succeeds.
     */
    private DriveResourceClient driveClient;

    /**
     * Not assigned in this class; KmzWriteTask reads its zipStream, writer, contentResolver,
     * beginTime, endTime and kmzPath, so it must be set before that task runs.
     */
    KmzWriter kmzWriter;
    String fileName;
    String extension;
    private int screenState;

    /**
     * Neither folder is assigned in this class; createChinaHikingFolder creates under rootFolder
     * and createGoogleDriveFile writes into chinaHikingFolder, so both must be set before those
     * calls.
     */
    DriveFolder rootFolder;
    DriveFolder chinaHikingFolder;

    /**
     * The pair handed by KmzWriteTask.onPostExecute to createGoogleDriveFile on success; on
     * failure only driveContents is discarded.
     */
    MetadataChangeSet fileMetadata;
    DriveContents driveContents;


    public GoogleDriveExporter(Activity activity, TrackDatabase routeData, String fileExtension) {
        this.activity = activity;
        this.routeData = routeData;
        // buildFileName reads MyApplication.currentRoute, so a route must be current when the
        // exporter is constructed; with extension kmz the result is the route name, "_", fourteen
        // timestamp digits, then ".kmz".
        fileName = buildFileName() + "." + fileExtension;
        this.extension = fileExtension;
        this.screenState = MyApplication.screenState;

        Log.d("ChinaHiking", "write a file: " + fileName);
    }

    /**
     * Starts signing-in user, if successful, the driveClient is instantiated, listeners
     * are set and a new drive file can be created with the content built by this class.
     */
    public void startExport() {
        showMessage("Writing---");
        // Returns at once; the rest of the export happens in Task callbacks on the activity.
        requestSignIn();
    }


    final void createDriveContents() {
        // Asks Drive for a fresh empty contents object; the listeners get this exporter so they
        // can continue the chain.
        Task<DriveContents> createContentsTask = driveClient.createContents();
        createContentsTask.addOnSuccessListener(activity, new ExportContentSuccessListener(this));
        createContentsTask.addOnFailureListener(activity, new ExportContentFailureListener(this));
    }

    private void requestSignIn() {
        // To connect to the gDrive api services, a user sign in is required.
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        // The stored account is reused only when it already holds both scopes; an account missing
        // either one goes through sign-in again.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            onSignedIn(signInAccount);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();
            GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
            // Sign-in result goes to the activity's onActivityResult with request code 191;
            // nothing in this class resumes the chain on that path.
            activity.startActivityForResult(signInClient.getSignInIntent(), 191);

        }
    }

    private void onSignedIn(GoogleSignInAccount signInAccount) {
        // Uses the application context so the client does not hold on to the activity.
        driveClient = Drive.getDriveResourceClient(activity.getApplicationContext(), signInAccount);

        queryRootFolder();
    }

    private void queryRootFolder() {
        Task<DriveFolder> getRootFolderTask = driveClient.getRootFolder();
        getRootFolderTask.addOnSuccessListener(activity,
                new ExportRootFolderSuccessListener(this));
        getRootFolderTask.addOnFailureListener(activity,
                new ExportRootFolderFailureListener(this));
    }

    final void createGoogleDriveFile(MetadataChangeSet metaset, DriveContents kmzfile) {

        Log.d("ChinaHiking", "begin to createGoogleDriveFile---- ");
        // The file always lands in chinaHikingFolder, never directly in the root.
        Task<DriveFile> createFileTask =
                driveClient.createFile(chinaHikingFolder, metaset, kmzfile);

        createFileTask.addOnSuccessListener(activity,
                new ExportFileCreatedListener(this));
        createFileTask.addOnFailureListener(activity,
                new ExportCreateFileFailureListener(this));
    }

    void findChinaHikingFolder(DriveFolder rootFolder) {
        // Newest-modified first, so when several untrashed folders titled chinaHiking exist the
        // first result is the most recently changed one.
        SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.MODIFIED_DATE).build();
        Query query = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.TRASHED, false),
                        Filters.eq(SearchableField.TITLE, "chinaHiking"),
                        Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE)
                ))
                .setSortOrder(sortOrder)
                .build();
        // Searches only direct children of the folder passed in, not the whole drive.
        Task<MetadataBuffer> queryTask = driveClient.queryChildren(rootFolder, query);

        queryTask.addOnSuccessListener(activity,
                new ExportTracksFolderQueryListener(this));
        queryTask.addOnFailureListener(activity,
                new ExportTracksFolderFailureListener(this));
    }

    final void createChinaHikingFolder() {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle("chinaHiking")
                .setMimeType(DriveFolder.MIME_TYPE)
                .build();

        // Create a folder in the root folder
        Task<DriveFolder> createFolderTask =
                driveClient.createFolder(rootFolder, changeSet);

        createFolderTask.addOnSuccessListener(activity,
                new ExportCreateTracksFolderSuccessListener(this));
        createFolderTask.addOnFailureListener(activity,
                new ExportCreateTracksFolderFailureListener(this));
    }

    final void postMessage() {
        postDelayedMessage();
    }

    private void postDelayedMessage() {

        Handler mainMessageHandler;
        // Only the route list and photo screens carry a handler; from any other activity the
        // export ends with no follow-up message.
        if(activity instanceof RouteListActivity) {
            RouteListActivity routeActivity = (RouteListActivity) activity;
            mainMessageHandler = routeActivity.mainHandler;
        }
        else if(activity instanceof RoutePhotoActivity2) {
            RoutePhotoActivity2 photoActivity = (RoutePhotoActivity2) activity;
            mainMessageHandler = photoActivity.messageHandler;
        }
        else
            return;

        // Message 97 reaches the handler 1800 ms after this call.
        mainMessageHandler.sendEmptyMessageDelayed(97, 1800);
    }

    /**
     * Result contract: "" when the archive was written and closed, null after an IOException;
     * onPostExecute branches on that.
     */
    class KmzWriteTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            Log.d("ChinaHiking", "-----onPreExecute:");
        }

        @Override
        protected String doInBackground(String... params) {

            try { /* write mapping data to KMZ stream*/
                publishProgress("writing kmz file.");
                // The KML body has to be written after this entry is opened so it ends up inside
                // doc.kml.
                ZipEntry kmlEntry = new ZipEntry("doc.kml");
                kmzWriter.zipStream.putNextEntry(kmlEntry);

                // The PrintWriter wraps the zip stream, so writeKmlBody output goes into the
                // current entry.
                kmzWriter.writer = new PrintWriter(kmzWriter.zipStream);
                kmzWriter.writeKmlBody();

                Log.d("ChinaHiking", "begin to write photo files " );
                // Photos are chosen by the route's time window; each path is passed to writePhoto,
                // and progress reads like "2/5: " followed by the path.
                ArrayList<PhotoBean> photoList = HikingUtils.queryPhotos(kmzWriter.contentResolver,
                        kmzWriter.beginTime, kmzWriter.endTime);
                if(photoList != null){
                    int photoCount = photoList.size();
                    Log.d("ChinaHiking", "photo count=" + photoCount );
                    for (int i = 0; i < photoCount; i++) {
                        String photoFileName = photoList.get(i).getPath();
                        publishProgress("" + (i +1) + "/" + photoCount + ": " + photoFileName);
                        kmzWriter.writePhoto(kmzWriter.zipStream, photoFileName);
                    }
                }else
                    Log.d("ChinaHiking", "No photoes!----" );

                publishProgress("Done: \n" + kmzWriter.kmzPath);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.e("ChinaHiking", "IO Exception when writing kmz file", ioe);
                return null;
            } finally {
                // Runs on success and on failure; closing the zip stream completes the archive
                // before onPostExecute uploads the contents.
                if (kmzWriter.zipStream != null) {
                    try {
                        kmzWriter.zipStream.close();
                    } catch (IOException ioe) {
                        Log.e("ChinaHiking", "unable to close kmz output stream.");
                    }
                }
            }

            // Returns "" only when the archive was written completely; null means it was not.
            return "";
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            Log.d("ChinaHiking", "-----onProgressUpdate:" + strings[0]);
            // Progress callbacks run on the main thread, so showMessage may touch views here.
            showMessage(strings[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d("ChinaHiking", "-----onPostExecute:");
            if (s == null) {
                // On failure the contents are dropped, the failure is shown and the delayed
                // message is still posted, so the screen hears that the export has ended.
                driveClient.discardContents(driveContents);
                showMessage("Failed to write kmz file.");
                postMessage();
                return;
            }
            // Reached only when doInBackground returned "", which means the zip stream has already
            // been closed.
            createGoogleDriveFile(fileMetadata, driveContents);
        }
    }

    void showMessage(String message) {
        // Always logged; on screens other than the route list and photo screens the message is
        // only logged.
        Log.d("ChinaHiking", message);
        if(activity instanceof RouteListActivity) {
            RouteListActivity routeActivity = (RouteListActivity) activity;
            routeActivity.showStatus(message);
        }
        else if(activity instanceof RoutePhotoActivity2) {
            RoutePhotoActivity2 photoActivity = (RoutePhotoActivity2) activity;
            photoActivity.showProgress(message);
        }
        else if(activity instanceof MainActivity4) {
            // the recording screen shows no export messages
        }
    }

    private String buildFileName() {

        Date date = new Date(MyApplication.currentRoute.getBeginTime());
        // Prefixed with "_" so the timestamp is separated from the route name; digits follow the
        // default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
        String s = MyApplication.currentRoute.getRouteName() + sdf.format(date);

        return s;
    }
}
