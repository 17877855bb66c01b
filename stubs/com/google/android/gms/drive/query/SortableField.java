// Stand-in for Play services Drive SortableField: the fields a query can sort by.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SortableMetadataField;

import java.util.Date;

public class SortableField {
    public static final SortableMetadataField<String> TITLE = new Field<>("title");
    public static final SortableMetadataField<Date> CREATED_DATE = new Field<>("created");
    public static final SortableMetadataField<Date> MODIFIED_DATE = new Field<>("modified");
}
