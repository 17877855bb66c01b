/*
 * Lets the user import a track file into the local TrackDatabase. On a fresh start it imports the
 * URI from the launching intent or, if there is none, opens the system document picker, whose
 * choice comes back through onActivityResult. The lower-cased file name's extension picks the
 * reader: ImportFileTask for .gpx, KmlReaderTask for .kml and .kmz. Both work on the database
 * opened in onCreate and closed in onDestroy. While a task runs, the select button is disabled and
 * a progress bar is shown. The tasks call the public methods to show hints, log analytics events
 * and reveal a button that mails the file.
 */
package com.privilia.android.chinahiking.io;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.io.gpx.ImportFileTask;
import com.privilia.android.chinahiking.io.kml.KmlReaderTask;
import com.privilia.android.chinahiking.util.UriUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

/**
 * Imports a GPX, KML or KMZ file picked by the user (or handed over in the intent's data) into
 * the database. The import tasks report back through showHint, logEvent, onImportFailed,
 * showSendMailButton and onImportComplete.
 */
public class ImportActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Opened in onCreate, closed in onDestroy, and handed to every import task started here.
     */
    private TrackDatabase database;
    private TextView hintView;
    /**
     * The URI last passed to importFile, kept so sendMail can attach that file.
     */
    private Uri importUri;
    /**
     * The running KML/KMZ import; KmlReader publishes its progress through it.
     */
    public KmlReaderTask uriImportTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        hintView = findViewById(R.id.tvHint);
        findViewById(R.id.btnSelectFile).setOnClickListener(this);
        findViewById(R.id.btnSendMail).setOnClickListener(this);

        database = new TrackDatabase(this);
        database.open();

        // Runs only on a first creation; after a recreation savedInstanceState is non-null, so
        // neither the import nor the picker starts again.
        if (savedInstanceState == null && getIntent().getData() != null) {
            importFile(getIntent().getData());
        } else if (savedInstanceState == null) {
            selectFile();
        }
    }

    @Override
    protected void onDestroy() {
        database.closeDatabase();
        super.onDestroy();
    }

    private void selectFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // onActivityResult handles only results that carry request code 197.
        startActivityForResult(intent, 197);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without a URI, imports nothing.
        if (requestCode == 197 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            importFile(data.getData());
        }
    }

    /**
     * Content URIs are passed on as they are, for the readers open them through the
     * ContentResolver; file URIs are passed on as their path.
     */
    private void importFile(Uri uri) {
        importUri = uri;
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
        String fileName = UriUtils.getFileName(this, uri);
        // A null display name becomes the empty string, which matches no extension and leads to
        // the unsupported hint; lower-casing with Locale.US lets TRACK.GPX match too.
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        Log.d("ChinaHiking", "import: " + path + ", " + fileName);
        // Hides a mail button left over from an earlier failure before the new import starts.
        findViewById(R.id.btnSendMail).setVisibility(View.GONE);
        if (name.endsWith(".gpx")) {
            showProgress();
            new ImportFileTask(this, database, path, false).execute();
        } else if (name.endsWith(".kml") || name.endsWith(".kmz")) {
            showProgress();
            // The last three characters of the lower-cased name, "kml" or "kmz", tell the reader
            // which format it gets.
            uriImportTask = new KmlReaderTask(this, database, path, name.substring(name.length() - 3), false);
            uriImportTask.execute();
        } else {
            // No task starts on this branch, so the progress bar stays hidden and the select
            // button stays enabled.
            showHint(getString(R.string.import_unsupported));
        }
    }

    private void showProgress() {
        findViewById(R.id.btnSelectFile).setEnabled(false);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    public void showHint(String message) {
        hintView.setText(message);
    }

    public void logEvent(String event) {
        MobclickAgent.onEvent(this, event);
    }

    public void onImportComplete() {
        // Undoes showProgress so that another file can be picked.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.btnSelectFile).setEnabled(true);
    }

    public void onImportFailed() {
        // Only reveals the mail button; the progress bar and the select button are left as they
        // are.
        showSendMailButton();
    }

    public void showSendMailButton() {
        findViewById(R.id.btnSendMail).setVisibility(View.VISIBLE);
    }

    /**
     * Mails the file that failed to import, with the hint shown, so it can be looked into.
     */
    private void sendMail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type offers the chooser apps that handle mail messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ChinaHiking import");
        emailIntent.putExtra(Intent.EXTRA_TEXT, hintView.getText().toString());
        emailIntent.putExtra(Intent.EXTRA_STREAM, importUri);
        // Passes read access to the attached URI on to the mail app the user picks.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(emailIntent, "Choose an Email Client"));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnSelectFile) {
            selectFile();
        } else if (id == R.id.btnSendMail) {
            sendMail();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
