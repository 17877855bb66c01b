// Stand-in helper for Play services Drive query fields: a metadata field known by its name.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableOrderedMetadataField;
import com.google.android.gms.drive.metadata.SortableMetadataField;

final class Field<T> implements SearchableOrderedMetadataField<T>, SortableMetadataField<T> {
    private final String name;

    Field(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
