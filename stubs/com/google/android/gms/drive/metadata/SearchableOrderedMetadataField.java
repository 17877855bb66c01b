// Stand-in for Play services Drive SearchableOrderedMetadataField: a field a query can compare.
package com.google.android.gms.drive.metadata;

public interface SearchableOrderedMetadataField<T> extends SearchableMetadataField<T> {
}
