// Stand-in for Play services Drive Filter: a condition on an item's metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    /** Stand-in's own: whether the item matches. */
    boolean matches(Metadata metadata);
}
