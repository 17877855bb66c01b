package com.privilia.android.chinahiking.record;

/**
 * Empty package-private class with no members or behavior.
 */
class RecordPlaceholder {
}
