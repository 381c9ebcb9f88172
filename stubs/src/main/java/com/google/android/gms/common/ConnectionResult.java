// Stand-in for Play Services' ConnectionResult (no registry serves the SDK the app was written
// against): only the success code that the app compares with.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
