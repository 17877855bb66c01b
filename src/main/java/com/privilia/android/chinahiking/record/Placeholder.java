/*
 * Declares an empty package-private class with no members.
 */
package com.privilia.android.chinahiking.record;

class Placeholder {
}
