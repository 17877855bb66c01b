// Stand-in for Play services DriveContents: the bytes of a file in the local Drive store, or of a new one.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final DriveId driveId;
    private final int mode;
    final File file;
    private InputStream in;
    private OutputStream out;

    DriveContents(DriveId driveId, int mode, File file) {
        this.driveId = driveId;
        this.mode = mode;
        this.file = file;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public int getMode() {
        return mode;
    }

    public InputStream getInputStream() {
        if (mode != DriveFile.MODE_READ_ONLY) {
            throw new IllegalStateException("getInputStream() can only be used with contents opened with MODE_READ_ONLY.");
        }
        if (in == null) {
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return in;
    }

    public OutputStream getOutputStream() {
        // This stub also gives an output stream for MODE_READ_WRITE contents, unlike Play
        // services, which allows it only with MODE_WRITE_ONLY and leaves read-write use to the
        // file descriptor.
        if (mode == DriveFile.MODE_READ_ONLY) {
            throw new IllegalStateException("getOutputStream() cannot be used with contents opened with MODE_READ_ONLY.");
        }
        if (out == null) {
            try {
                out = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    void close() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
    }
}
