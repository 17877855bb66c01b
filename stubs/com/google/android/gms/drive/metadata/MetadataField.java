// Stand-in for Play services Drive MetadataField: a named metadata value.
package com.google.android.gms.drive.metadata;

public interface MetadataField<T> {
    String getName();
}
