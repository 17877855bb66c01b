// Stand-in helper for Play services Drive: folders and files kept under the app's files/drive (index.json, content/, tmp/).
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Query;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class LocalDriveStore {
    static final String ROOT = "root";
    private static final Object LOCK = new Object();

    private final File dir;

    LocalDriveStore(Context context) {
        dir = new File(context.getApplicationContext().getFilesDir(), "drive");
    }

    File contentFile(String id) {
        return new File(new File(dir, "content"), id);
    }

    File newTempFile() throws IOException {
        File tmp = new File(dir, "tmp");
        if (!tmp.isDirectory() && !tmp.mkdirs()) {
            throw new IOException("Cannot create " + tmp);
        }
        File f = new File(tmp, UUID.randomUUID().toString());
        if (!f.createNewFile()) {
            throw new IOException("Cannot create " + f);
        }
        return f;
    }

    Metadata metadata(String id) throws IOException {
        synchronized (LOCK) {
            JSONObject item = load().optJSONObject(id);
            return item == null ? null : toMetadata(id, item);
        }
    }

    List<Metadata> children(String parentId, Query query) throws IOException {
        synchronized (LOCK) {
            JSONObject index = load();
            if (index.optJSONObject(parentId) == null) {
                throw new IOException("No such folder: " + parentId);
            }
            List<Metadata> result = new ArrayList<>();
            for (Iterator<String> it = index.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject item = index.optJSONObject(id);
                if (!parentId.equals(item.optString("parent"))) {
                    continue;
                }
                Metadata m = toMetadata(id, item);
                if (query.getFilter() == null || query.getFilter().matches(m)) {
                    result.add(m);
                }
            }
            if (query.getSortOrder() != null) {
                Collections.sort(result, query.getSortOrder());
            }
            return result;
        }
    }

    Metadata create(String parentId, MetadataChangeSet changeSet, String mimeType, File content) throws IOException {
        if (changeSet.title == null) {
            throw new IllegalArgumentException("A title is required");
        }
        synchronized (LOCK) {
            JSONObject index = load();
            JSONObject parent = index.optJSONObject(parentId);
            if (parent == null || !DriveFolder.MIME_TYPE.equals(parent.optString("mimeType"))) {
                throw new IOException("No such folder: " + parentId);
            }
            String id = UUID.randomUUID().toString();
            long now = System.currentTimeMillis();
            try {
                // Each item keeps a single parent id in this store, whereas Drive lets an item
                // have several parents.
                JSONObject item = new JSONObject()
                        .put("parent", parentId)
                        .put("title", changeSet.title)
                        .put("mimeType", mimeType != null ? mimeType : changeSet.mimeType != null ? changeSet.mimeType : "application/octet-stream")
                        .put("created", now)
                        .put("modified", now)
                        .put("trashed", false)
                        .put("starred", changeSet.starred != null && changeSet.starred);
                index.put(id, item);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (content != null) {
                moveContent(content, id);
            }
            save(index);
            return toMetadata(id, index.optJSONObject(id));
        }
    }

    void commit(String id, File content, MetadataChangeSet changeSet) throws IOException {
        synchronized (LOCK) {
            JSONObject index = load();
            JSONObject item = index.optJSONObject(id);
            if (item == null) {
                throw new IOException("No such file: " + id);
            }
            try {
                item.put("modified", System.currentTimeMillis());
                if (changeSet != null && changeSet.title != null) {
                    item.put("title", changeSet.title);
                }
                if (changeSet != null && changeSet.mimeType != null) {
                    item.put("mimeType", changeSet.mimeType);
                }
                if (changeSet != null && changeSet.starred != null) {
                    item.put("starred", changeSet.starred);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            moveContent(content, id);
            save(index);
        }
    }

    private void moveContent(File from, String id) throws IOException {
        File to = contentFile(id);
        File parent = to.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        if (!from.renameTo(to)) {
            copy(from, to);
            from.delete();
        }
    }

    static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    private Metadata toMetadata(String id, JSONObject item) {
        Map<String, Object> values = new HashMap<>();
        String title = item.optString("title");
        String mimeType = item.optString("mimeType");
        values.put("title", title);
        values.put("mimeType", mimeType);
        values.put("created", new Date(item.optLong("created")));
        values.put("modified", new Date(item.optLong("modified")));
        values.put("trashed", item.optBoolean("trashed"));
        values.put("starred", item.optBoolean("starred"));
        values.put("fileSize", contentFile(id).length());
        int dot = title.lastIndexOf('.');
        values.put("fileExtension", DriveFolder.MIME_TYPE.equals(mimeType) || dot < 0 ? null : title.substring(dot + 1));
        return new Metadata(new DriveId(id), values);
    }

    private JSONObject load() throws IOException {
        File index = new File(dir, "index.json");
        try {
            if (!index.exists()) {
                long now = System.currentTimeMillis();
                return new JSONObject().put(ROOT, new JSONObject()
                        .put("title", "My Drive")
                        .put("mimeType", DriveFolder.MIME_TYPE)
                        .put("created", now)
                        .put("modified", now)
                        .put("trashed", false)
                        .put("starred", false));
            }
            byte[] bytes = new byte[(int) index.length()];
            try (InputStream in = new FileInputStream(index)) {
                int off = 0;
                while (off < bytes.length) {
                    int n = in.read(bytes, off, bytes.length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
            }
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void save(JSONObject index) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File tmp = new File(dir, "index.json.tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(index.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(new File(dir, "index.json"))) {
            throw new IOException("Cannot write the index of " + dir);
        }
    }
}
