// Stand-in for Play services Drive Metadata: what the local Drive store knows of one item.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Date;
import java.util.Map;

public class Metadata {
    private final DriveId driveId;
    private final Map<String, Object> values;

    Metadata(DriveId driveId, Map<String, Object> values) {
        this.driveId = driveId;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(MetadataField<T> field) {
        return (T) values.get(field.getName());
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return (String) values.get("title");
    }

    public String getMimeType() {
        return (String) values.get("mimeType");
    }

    public String getFileExtension() {
        return (String) values.get("fileExtension");
    }

    public long getFileSize() {
        return (Long) values.get("fileSize");
    }

    public Date getCreatedDate() {
        return (Date) values.get("created");
    }

    public Date getModifiedDate() {
        return (Date) values.get("modified");
    }

    public boolean isFolder() {
        return DriveFolder.MIME_TYPE.equals(getMimeType());
    }

    public boolean isTrashed() {
        return Boolean.TRUE.equals(values.get("trashed"));
    }

    public boolean isStarred() {
        return Boolean.TRUE.equals(values.get("starred"));
    }
}
