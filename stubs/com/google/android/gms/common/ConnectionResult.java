// Stand-in for Google Play services (no device here has the Play services app): only the members
// that the app calls, doing the work through Android's own LocationManager.
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
