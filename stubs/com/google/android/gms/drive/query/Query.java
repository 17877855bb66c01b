// Stand-in for Play services Drive Query: a filter and a sort order.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final Filter filter;
    private final SortOrder sortOrder;

    private Query(Filter filter, SortOrder sortOrder) {
        this.filter = filter;
        this.sortOrder = sortOrder;
    }

    public Filter getFilter() {
        return filter;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            Filter f = null;
            if (filters.size() == 1) {
                f = filters.get(0);
            } else if (filters.size() > 1) {
                f = Filters.and(filters.get(0), filters.subList(1, filters.size()).toArray(new Filter[0]));
            }
            return new Query(f, sortOrder);
        }
    }
}
