// Stand-in for Play services DriveResourceClient: works at once on the local Drive store; listeners run on the main looper.
package com.google.android.gms.drive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;

public class DriveResourceClient {
    private final LocalDriveStore store;

    DriveResourceClient(Context context) {
        store = new LocalDriveStore(context);
    }

    public Task<DriveFolder> getRootFolder() {
        return Tasks.forResult(new DriveId(LocalDriveStore.ROOT).asDriveFolder());
    }

    public Task<DriveContents> createContents() {
        try {
            return Tasks.forResult(new DriveContents(null, DriveFile.MODE_WRITE_ONLY, store.newTempFile()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Metadata> getMetadata(DriveResource resource) {
        try {
            Metadata m = store.metadata(resource.getDriveId().getResourceId());
            return m != null ? Tasks.forResult(m) : Tasks.<Metadata>forException(new IOException("No such item: " + resource.getDriveId()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        try {
            return Tasks.forResult(new MetadataBuffer(store.children(folder.getDriveId().getResourceId(), query)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFolder> createFolder(DriveFolder parentFolder, MetadataChangeSet changeSet) {
        try {
            return Tasks.forResult(store.create(parentFolder.getDriveId().getResourceId(), changeSet,
                    DriveFolder.MIME_TYPE, null).getDriveId().asDriveFolder());
        } catch (IOException | IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFile> createFile(DriveFolder parentFolder, MetadataChangeSet changeSet, DriveContents contents) {
        try {
            File content;
            if (contents != null) {
                contents.close();
                content = contents.file;
            } else {
                content = store.newTempFile();
            }
            return Tasks.forResult(store.create(parentFolder.getDriveId().getResourceId(), changeSet,
                    null, content).getDriveId().asDriveFile());
        } catch (IOException | IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        try {
            return Tasks.forResult(open(file, openMode));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<ListenerToken> openFile(DriveFile file, int openMode, final OpenFileCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            final DriveContents contents = open(file, openMode);
            final long size = contents.file.length();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress comes once here, with both values equal to the file's length and
                    // just before the contents, while Play services may report several steps as it
                    // downloads.
                    callback.onProgress(size, size);
                    callback.onContents(contents);
                }
            });
        } catch (final IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        }
        // The token here is tied to no listener and the open has already run, whereas the Play
        // services token can be used to cancel the callback.
        return Tasks.<ListenerToken>forResult(new ListenerToken() {
        });
    }

    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changeSet) {
        if (contents.getDriveId() == null || contents.getMode() == DriveFile.MODE_READ_ONLY) {
            return Tasks.forException(new IllegalStateException("Only contents opened for writing can be committed."));
        }
        contents.close();
        try {
            store.commit(contents.getDriveId().getResourceId(), contents.file, changeSet);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> discardContents(DriveContents contents) {
        contents.close();
        if (contents.getMode() != DriveFile.MODE_READ_ONLY) {
            contents.file.delete();
        }
        return Tasks.forResult(null);
    }

    private DriveContents open(DriveFile file, int openMode) throws IOException {
        DriveId id = file.getDriveId();
        Metadata m = store.metadata(id.getResourceId());
        if (m == null || m.isFolder()) {
            throw new IOException("No such file: " + id);
        }
        File content = store.contentFile(id.getResourceId());
        if (openMode == DriveFile.MODE_READ_ONLY) {
            return new DriveContents(id, openMode, content);
        }
        File tmp = store.newTempFile();
        if (openMode == DriveFile.MODE_READ_WRITE && content.exists()) {
            LocalDriveStore.copy(content, tmp);
        }
        return new DriveContents(id, openMode, tmp);
    }
}
