// Stand-in for Play services DriveFolder: a folder in the local Drive store.
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
    String MIME_TYPE = "application/vnd.google-apps.folder";
}
