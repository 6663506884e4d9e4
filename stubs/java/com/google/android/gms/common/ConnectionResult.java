// A stand-in for Google Play services' ConnectionResult, which no public registry serves: only the
// result code the app's push registration compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    /**
     * Only SUCCESS is defined here; the library class also defines error codes.
     */
    public static final int SUCCESS = 0;
}
