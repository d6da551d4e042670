// Stand-in for Google Play services base (ConnectionResult): the availability result code.
package com.google.android.gms.common;

public class ConnectionResult {
    /**
     * Only SUCCESS; the library also defines failure codes, such as SERVICE_MISSING.
     */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
