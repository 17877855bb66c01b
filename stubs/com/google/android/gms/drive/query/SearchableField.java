// Stand-in for Play services Drive SearchableField: the fields the code's queries test.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;
import com.google.android.gms.drive.metadata.SearchableOrderedMetadataField;

import java.util.Date;

public class SearchableField {
    public static final SearchableMetadataField<String> TITLE = new Field<>("title");
    public static final SearchableMetadataField<String> MIME_TYPE = new Field<>("mimeType");
    public static final SearchableMetadataField<Boolean> TRASHED = new Field<>("trashed");
    public static final SearchableOrderedMetadataField<Date> MODIFIED_DATE = new Field<>("modified");
}
