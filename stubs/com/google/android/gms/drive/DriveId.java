// Stand-in for Play services DriveId: the id of an item in the local Drive store ("DriveId:" + id as a string).
package com.google.android.gms.drive;

public class DriveId {
    private static final String PREFIX = "DriveId:";

    private final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public static DriveId decodeFromString(String s) {
        if (s == null || !s.startsWith(PREFIX) || s.length() == PREFIX.length()) {
            throw new IllegalArgumentException("Invalid DriveId: " + s);
        }
        return new DriveId(s.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    /**
     * This stub makes no check on the item's kind, so a folder id also gives a DriveFile, whereas
     * Play services throws when the id is known to be a folder.
     */
    public DriveFile asDriveFile() {
        return new LocalFile(this);
    }

    public DriveFolder asDriveFolder() {
        return new LocalFolder(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && resourceId.equals(((DriveId) o).resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }

    @Override
    public String toString() {
        return encodeToString();
    }

    private static final class LocalFile implements DriveFile {
        private final DriveId id;

        LocalFile(DriveId id) {
            this.id = id;
        }

        @Override
        public DriveId getDriveId() {
            return id;
        }
    }

    private static final class LocalFolder implements DriveFolder {
        private final DriveId id;

        LocalFolder(DriveId id) {
            this.id = id;
        }

        @Override
        public DriveId getDriveId() {
            return id;
        }
    }
}
