// Stand-in for Play services Drive SearchableMetadataField: a field a query can test.
package com.google.android.gms.drive.metadata;

public interface SearchableMetadataField<T> extends MetadataField<T> {
}
