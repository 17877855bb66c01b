// Stand-in for Play services Drive SortOrder: the order of a query's results.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SortableMetadataField;

import java.util.ArrayList;
import java.util.List;

public class SortOrder implements java.util.Comparator<Metadata> {
    private final List<SortableMetadataField<?>> fields;
    private final List<Boolean> ascending;

    private SortOrder(List<SortableMetadataField<?>> fields, List<Boolean> ascending) {
        this.fields = fields;
        this.ascending = ascending;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Metadata a, Metadata b) {
        for (int i = 0; i < fields.size(); i++) {
            Comparable va = (Comparable) a.get(fields.get(i));
            Comparable vb = (Comparable) b.get(fields.get(i));
            int c = va == null ? (vb == null ? 0 : -1) : (vb == null ? 1 : va.compareTo(vb));
            if (c != 0) {
                return ascending.get(i) ? c : -c;
            }
        }
        return 0;
    }

    public static class Builder {
        private final List<SortableMetadataField<?>> fields = new ArrayList<>();
        private final List<Boolean> ascending = new ArrayList<>();

        public Builder addSortAscending(SortableMetadataField<?> sortField) {
            fields.add(sortField);
            ascending.add(true);
            return this;
        }

        public Builder addSortDescending(SortableMetadataField<?> sortField) {
            fields.add(sortField);
            ascending.add(false);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(new ArrayList<>(fields), new ArrayList<>(ascending));
        }
    }
}
