// Stand-in for Play services GoogleApiClient: only the connection members the code calls.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();
}
