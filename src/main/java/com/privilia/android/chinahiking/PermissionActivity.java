/*
 * Entry gate that checks location and storage permissions, then opens MainActivity4. When both are
 * already held it forwards at once without showing a layout. Otherwise it shows a privacy panel
 * whose OK button leads on, and the permission request result decides between forwarding and a
 * denial dialog. The two flags, set in checkPermissions and updated in onRequestPermissionsResult,
 * are the shared state that drives every branch.
 */
package com.privilia.android.chinahiking;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.privilia.android.chinahiking.record.MainActivity4;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Code 22 has a case in onRequestPermissionsResult, but requestMissingPermissions only asks
     * under code 23.
     */
    private final int storageRequestCode = 22;
    private final int permissionRequestCode = 23;

    // Flag to indicate whether storage permission has been granted
    private boolean hasStoragePermission;

    // Flag to indicate whether location permission has been granted
    private boolean hasLocationPermission;

    /**
     * Set to 0 when the privacy panel appears; package-private, so listener classes in the package
     * can read it.
     */
    int pageIndex;

    private Context context;

    /**
     * Requests only what is missing, always under permissionRequestCode: storage alone, location
     * alone, or both. With both granted, or below Android M, it asks for nothing.
     */
    final void requestMissingPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (hasLocationPermission) {
                if (!hasStoragePermission) {

                    requestPermissions(new String[] {WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                }
            } else {

                String[] permissions;

                if (!hasStoragePermission) {
                    permissions = new String[] {ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE};
                } else {
                    permissions = new String[] {ACCESS_FINE_LOCATION};
                }


                requestPermissions(permissions, permissionRequestCode);

            }

        }

    }

    /**
     * Both flags start false and are then set from checkSelfPermission. Below Android M
     * permissions are granted at install, so both are treated as held.
     */
    private void checkPermissions() {

        hasLocationPermission = false;
        hasStoragePermission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                hasStoragePermission = true;
            }

            if (checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = true;
            }
        } else {
            hasLocationPermission = true;
            hasStoragePermission = true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ChinaHiking", "Permission: onCreate()---");

        super.onCreate(savedInstanceState);

        context = this;

        checkPermissions();

        // Forwarding before setContentView means the gate screen never appears for users who
        // already hold both permissions.
        if (hasLocationPermission && hasStoragePermission) {

                startActivity(new Intent(context, MainActivity4.class));
                finish();
                Log.d("ChinaHiking", "PermissionActivity will finish---");
        } else {

            setContentView(R.layout.activity_permission);

            findViewById(R.id.llPrivacy).setVisibility(View.VISIBLE);

            findViewById(R.id.llPermission).setVisibility(View.GONE);
            findViewById(R.id.llProgress).setVisibility(View.GONE);

            // Only the privacy panel is visible here; the permission and progress panels stay
            // hidden.
            pageIndex = 0;

            findViewById(R.id.btnOk).setOnClickListener(new PrivacyButtonListener(this));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("ChinaHiking", "Permission:onDestroy---");

    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("ChinaHiking", "Permission:onPause---");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        Log.d("ChinaHiking", "Permission:onRequestPermissionsResult---");

        // An empty result array means the request was interrupted, so the flags are left unchanged
        // and no dialog shows.
        if ((grantResults == null) || (grantResults.length == 0)) {
            return;
        }

        switch (requestCode) {

            case storageRequestCode:

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasStoragePermission = true;
                }

                break;

            case permissionRequestCode:

                // Results are matched by permission name because the requested array holds one or
                // two entries. Location is set true or false from its result, while storage is
                // only ever raised to true.
                for (int i=0; i<permissions.length; i++) {

                    if (permissions[i].equals(ACCESS_FINE_LOCATION)) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            hasLocationPermission = false;
                        } else {
                            hasLocationPermission = true;
                        }
                    } else if (permissions[i].equals(WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            hasStoragePermission = true;
                        }
                    }
                }

            // The permissionRequestCode case falls through into this empty default, which does
            // nothing.
            default:

        }

        // Both flags must hold to move on. For example, location granted but storage denied leads
        // to the dialog that explains both.
        if (hasStoragePermission && hasLocationPermission) {
            findViewById(R.id.flHint).setVisibility(View.GONE);
            findViewById(R.id.btnOk).setVisibility(View.GONE);
            findViewById(R.id.llProgress).setVisibility(View.VISIBLE);

            startActivity(new Intent(context, MainActivity4.class));
            finish();

        } else {

            // The dialog's button and its dismissal are handled by separate listeners that receive
            // this activity.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.app_name)
                    .setMessage(getString(R.string.location_permission_denied_hint) + "\n\n" +
                            getString(R.string.storage_permission_denied_hint) + "\n")
                    .setPositiveButton(R.string.ok, new PermissionDialogClickListener(this))
                    .create();
            dialog.setOnDismissListener(new PermissionDismissListener(this));
            dialog.show();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaHiking", "Permission:onStop---");
    }

}
