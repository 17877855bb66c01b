// Stand-in for Play services Drive ListenerToken: handle of a registered callback.
package com.google.android.gms.drive;

public interface ListenerToken {
}
