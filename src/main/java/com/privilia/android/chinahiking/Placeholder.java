/*
 * Empty package-private class with no members or behaviour.
 */
package com.privilia.android.chinahiking;

class Placeholder {}
