// Stand-in for Play services Drive Filters: builds the conditions of a query.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;
import com.google.android.gms.drive.metadata.SearchableOrderedMetadataField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Filters {

    public static <T> Filter eq(final SearchableMetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(metadata.get(field));
            }
        };
    }

    public static <T extends Comparable<T>> Filter greaterThan(final SearchableOrderedMetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                T v = metadata.get(field);
                return v != null && v.compareTo(value) > 0;
            }
        };
    }

    public static Filter and(Filter filter, Filter... additionalFilters) {
        final List<Filter> all = list(filter, additionalFilters);
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                for (Filter f : all) {
                    if (!f.matches(metadata)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public static Filter or(Filter filter, Filter... additionalFilters) {
        final List<Filter> all = list(filter, additionalFilters);
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                for (Filter f : all) {
                    if (f.matches(metadata)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private static List<Filter> list(Filter filter, Filter[] more) {
        List<Filter> all = new ArrayList<>();
        all.add(filter);
        all.addAll(Arrays.asList(more));
        return all;
    }
}
