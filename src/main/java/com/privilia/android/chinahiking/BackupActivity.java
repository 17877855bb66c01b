/*
 * Lets the user back up the app's SQLite track database to a chosen document as an AES-encrypted
 * file, restore it from a picked file, and mail the backup. Each button opens a confirm dialog
 * whose positive button launches a system document picker. onActivityResult stores the chosen Uri
 * in backupUri or restoreUri and starts BackupTask or RestoreTask, which both call createCipher so
 * the same derived key encrypts and decrypts. The tasks share dbPath, the progress bar and the
 * hint view, and disable both buttons while they run. After a restore, a delayed handler message
 * reopens the database so the app uses the new file.
 */
package com.privilia.android.chinahiking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privilia.android.chinahiking.util.UriUtils;
import com.privilia.android.chinahiking.pay.MyPayjsActivity;
import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Delivers delayed messages to the activity through a weak reference, so a pending restore
     * message does not keep a finished activity alive; if the activity is gone, the message is
     * only logged.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<BackupActivity> activityRef;

        public WeakHandler(BackupActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BackupActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleRestoreMessage(msg);
            } else {
                Log.e("ChinaHiking", "BA: WeakReference is GCed====" + msg.what);
            }
        }
    }
    private ProgressBar progressBar;
    private String dbPath;
    private Uri restoreUri;
    private Uri backupUri;
    private Context context;
    private String downloadDir;
    private TextView hintView;
    /**
     * Built during activity construction on the main thread, so its messages, such as the
     * post-restore reset, run on the UI thread.
     */
    private final Handler handler = new WeakHandler(this);


    /**
     * Opens the system create-document picker with fileName filled in, starting in downloadDir;
     * the result returns to onActivityResult under request code 196, which starts the backup.
     */
    private void createDocument(String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(downloadDir));
        startActivityForResult(intent, 196);
    }

    /**
     * Only message 31, posted 1000 ms after a successful restore, triggers resetDatabase; other
     * codes are ignored.
     */
    private void handleRestoreMessage(Message m) {
        if (m.what == 31) {
            resetDatabase();
        }
    }

    /**
     * Drops the application-wide cache, then opens and closes a TrackDatabase helper against the
     * replaced file.
     */
    private void resetDatabase() {
        MyApplication.cache = null;
        TrackDatabase dbHelper = new TrackDatabase(this);
        dbHelper.open();
        dbHelper.closeDatabase();
    }

    /**
     * Builds an AES cipher in the given mode (Cipher.ENCRYPT_MODE or DECRYPT_MODE) from a PBKDF2
     * key with 1027 iterations and 256 bits, which is 32 key bytes. Every input is fixed, so each
     * call yields the same key, and that lets RestoreTask decrypt what BackupTask wrote. Returns
     * null if any algorithm or key step throws.
     */
    private Cipher createCipher(int mode) {
        SecretKey keySpec;
        Cipher cci = null;
        String pwd = "PBKDF2WithHmacSHA1";
        String salt = "BACKUP_SALT_PLACEHOLDER";
        int iterations = 1024 + 3;
        int keyLength = 256;
        try {
            // Derive the AES key from a fixed password and salt via PBKDF2
            SecretKeyFactory factory = SecretKeyFactory.getInstance(pwd);
            KeySpec spec =
                    new PBEKeySpec(pwd.toCharArray(), salt.getBytes(), iterations, keyLength);
            byte[] secret = factory.generateSecret(spec).getEncoded();
            keySpec = new SecretKeySpec(secret, "AES");

            // Only the algorithm name is given, so mode and padding come from the provider
            // default; backup and restore must both come through this method to match.
            cci = Cipher.getInstance("AES");
            cci.init(mode, keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }

        return cci;
    }

    /**
     * Ignores the dialog and the button id, and always proposes chinaHiking.crd as the backup's
     * name.
     */
    private void onBackupConfirmed(DialogInterface dialog, int id) {
        String fileName = "chinaHiking.crd";
        createDocument(fileName);
    }

    private void onRestoreConfirmed(DialogInterface dialog, int id) {
        logEvent("Action_restore");
        openRestoreFile();
    }

    /**
     * Opens the payment screen under request code 121, whose result onActivityResult ignores.
     */
    private void onUnlockClicked(View view) {
        Log.e("ChinaHiking", "unlock pressed---");
        Intent intent = new Intent(context, MyPayjsActivity.class);
        startActivityForResult(intent, 121);
    }
    /**
     * Lets the user pick any openable file; the result returns under code 195 and starts
     * RestoreTask.
     */
    private void openRestoreFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 195);

    }

    /**
     * Shown when the restore deadline has passed, with an unlock action that leads to
     * onUnlockClicked.
     */
    private void showExpiredHint() {
        Snackbar sbarTx = Snackbar
                .make(findViewById(R.id.container), R.string.hint_expired, Snackbar.LENGTH_LONG);
        sbarTx.setAction(R.string.button_unlock, this::onUnlockClicked);
        sbarTx.show();
    }

    /**
     * Reports a named event to the analytics library.
     */
    protected void logEvent(String event) {
        MobclickAgent.onEvent(this, event);
    }

    /**
     * Dispatches picker results by request code: 196 saves the created document's Uri and starts
     * BackupTask, 195 saves the picked Uri and starts RestoreTask, and 121 does nothing. A
     * cancelled picker changes nothing. Neither task reads the 10 passed to execute.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 196:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        backupUri = data.getData();
                        new BackupTask().execute(10);
                    }
                }
                break;
            case 195:
                if (resultCode == Activity.RESULT_OK) {
                    restoreUri = data.getData();
                    new RestoreTask().execute(10);
                }
                break;
            case 121:
                break;
            default:
                break;
        }

    }

    /**
     * Handles three views: the backup button confirms before picking a target, the restore button
     * confirms before picking a source, and the hint view mails the backup once one has succeeded.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder;
        int id = v.getId();
        if (id == R.id.btnBackup) {
            logEvent("Action_backup");
            // Clears the hint's mail action so that the next result decides whether it is
            // clickable; only BackupTask's success path sets it again.
            hintView.setOnClickListener(null);
            builder = new AlertDialog.Builder(BackupActivity.this)
                    .setTitle(R.string.title_backup)
                    .setMessage(R.string.message_backup_confirm)
                    .setPositiveButton(R.string.confirm, this::onBackupConfirmed);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (id == R.id.btnRestore) {
            hintView.setOnClickListener(null);
            // The expired hint appears alongside the restore dialog, and the dialog below is built
            // in either case.
            if (HikingUtils.isPastDeadline(this)) {
                showExpiredHint();
            }
            builder = new AlertDialog.Builder(BackupActivity.this)
                    .setTitle(R.string.title_restore)
                    .setMessage(R.string.message_restore_confirm)
                    .setPositiveButton(R.string.button_select_file_restore, this::onRestoreConfirmed)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // Reached only after BackupTask succeeds, since that is the only place tvHint gets this
        // listener, so backupUri points at the written backup.
        if (id == R.id.tvHint) {
            // Create an implicit intent to open an email client
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("*/*");
            // Replaces the type set on the previous line, so the chooser offers apps that handle
            // message/rfc822.
            emailIntent.setType("message/rfc822");
            String subject = "ChinaHiking in " + HikingUtils.formatTimestamp(System.currentTimeMillis(), 19);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            String text = "All data are encrypted in the attached file.";
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            emailIntent.putExtra(Intent.EXTRA_STREAM, backupUri);

            // Lets the chosen mail app read backupUri, which belongs to the document provider and
            // not to the mail app.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Let the user pick an email client
            startActivity(Intent.createChooser(emailIntent, "Choose an Email Client"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar, status bar colour and button listeners, hides the progress bar and
        // hint until a task runs, and resolves dbPath from TrackDatabase's database name.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        // setStatusBarColor exists only from Lollipop on, hence the version check; translucent
        // status is cleared so the colour shows.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        context = this;
        findViewById(R.id.btnBackup).setOnClickListener(this);
        findViewById(R.id.btnRestore).setOnClickListener(this);
        progressBar = findViewById(R.id.progressBar);
        hintView = findViewById(R.id.tvHint);
        progressBar.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);

        // Absolute path of the live database file, read by both tasks and replaced by RestoreTask.
        dbPath = getDatabasePath(TrackDatabase.getDbPath()).getPath();
        downloadDir = Environment.getExternalStorageDirectory().toString() + File.separator + "/Download";
        String encryptFilePath = this.getExternalCacheDir().getPath() + File.separator + "chinaHiking.crd";
        String utiFilePath = this.getExternalCacheDir().getPath() + File.separator + "chinaRoutes2.sql";

        Log.d("ChinaHiking", "db file:" + dbPath);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Decrypts the picked file into a temporary file beside the database, then renames it over the
     * database file, so a failed read or decrypt leaves the existing database untouched.
     */
    class RestoreTask extends AsyncTask<Integer, Integer, String> {
        private boolean success;
        private InputStream in;
        private FileOutputStream out;

        @Override
        protected String doInBackground(Integer... params) {
            // The .restore suffix keeps partial output apart until the rename; on any IOException
            // the catch deletes it.
            File tmpFile = new File(dbPath + ".restore");
            try {
                in = getContentResolver().openInputStream(restoreUri);
                out = new FileOutputStream(tmpFile);
                Cipher cci = createCipher(Cipher.DECRYPT_MODE);
                CipherInputStream cipherInputStream = new CipherInputStream(in, cci);
                byte[] data = new byte[4096];
                int i;
                long inputSize = 0;
                // Reads decrypted bytes until the stream returns -1, reporting progress in
                // thousands of bytes; after 10 reads of 4096 bytes, for example, the bar gets
                // 40960 / 1000 = 40.
                while ((i = cipherInputStream.read(data)) >= 0) {
                    out.write(data, 0, i);
                    out.flush();
                    inputSize = inputSize + i;
                    publishProgress((int) (inputSize / 1000));
                }
                cipherInputStream.close();
                out.close();
                // renameTo returns false instead of throwing, so the failure becomes an
                // IOException to reach the cleanup and failure path.
                if (!tmpFile.renameTo(new File(dbPath))) {
                    throw new IOException("Rename failed: " + tmpFile);
                }
                success = true;
                Log.d("ChinaHiking", "Restore finished! ");
            } catch (IOException e) {
                tmpFile.delete();
                success = false;
                Log.e("ChinaHiking", "Exception-Restore:", e);
                logEvent("Exception-Restore");
            } finally {
                // Closes the streams again for the paths that skipped the closes above; on success
                // they are already closed.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            findViewById(R.id.btnBackup).setEnabled(true);
            findViewById(R.id.btnRestore).setEnabled(true);
            progressBar.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
            if (success) {
                Log.d("ChinaHiking", "Restore success! ");
                hintView.setText(R.string.message_restore_success);
                MyApplication.cache = null;
                handler.sendEmptyMessageDelayed(31, 1000);
            } else {
                Log.d("ChinaHiking", "Restore failed! ");
                hintView.setText(R.string.message_restore_fail);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.btnBackup).setEnabled(false);
            findViewById(R.id.btnRestore).setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(getString(R.string.message_restore_doing));
            TrackDatabase dbHelper = new TrackDatabase(context);
            int i = 0;
            while (dbHelper.isDatabaseOpen()) {
                dbHelper.closeDatabase();
                i++;
                Log.d("ChinaHiking", i + ": close db---");
            }
        }
    }

    /**
     * Checkpoints the database, then streams the file through an encrypting cipher into the
     * document the user chose.
     */
    class BackupTask extends AsyncTask<Integer, Integer, String> {
        private boolean success;
        private FileInputStream in;
        private OutputStream out;

        @Override
        protected String doInBackground(Integer... params) {
            try {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                try {
                    // A FULL checkpoint copies write-ahead-log pages into the main file, so the
                    // raw file copied below holds committed changes; the handle is closed before
                    // copying.
                    DatabaseUtils.longForQuery(db, "PRAGMA wal_checkpoint(FULL)", null);
                } finally {
                    db.close();
                }
                in = new FileInputStream(dbPath);
                out = getContentResolver().openOutputStream(backupUri);
                Cipher cci = createCipher(Cipher.ENCRYPT_MODE);
                CipherOutputStream cipherOutputStream = new CipherOutputStream(out, cci);
                byte[] data = new byte[4096];
                int i;
                long inputSize = 0;
                while ((i = in.read(data)) != -1) {
                    cipherOutputStream.write(data, 0, i);
                    cipherOutputStream.flush();
                    inputSize = inputSize + i;
                    publishProgress((int) (inputSize / 1000));
                }
                // Closing the cipher stream finishes the cipher, writing the last padded block,
                // and closes out; without it the backup file would be truncated.
                cipherOutputStream.close();

                success = true;
                Log.d("ChinaHiking", "Backup finished! ");
            } catch (IOException | SQLiteException e) {
                success = false;
                Log.e("ChinaHiking", "Exception-Backup:", e);
                logEvent("Exception-Backup");
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            findViewById(R.id.btnBackup).setEnabled(true);
            findViewById(R.id.btnRestore).setEnabled(true);
            progressBar.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
            if (success) {
                hintView.setText(getString(R.string.message_backup_success,
                        UriUtils.getFileName(context, backupUri)));
                hintView.setOnClickListener(BackupActivity.this);
            } else {
                hintView.setText(R.string.message_backup_fail);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.btnBackup).setEnabled(false);
            findViewById(R.id.btnRestore).setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(getString(R.string.message_backup_doing));

            // Sets the bar's maximum from the database size in thousands of bytes, the same units
            // publishProgress uses; a 2,500,000-byte file gives a max of 2500, and files under
            // 1000 bytes give 0.
            File dbFile = new File(dbPath);
            long dbLength = dbFile.length();
            int max = (int) (dbLength / 1000);
            progressBar.setMax(max);
            Log.d("ChinaHiking", "DB size: " + dbLength + "Bytes");
        }
    }
}
