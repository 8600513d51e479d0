// Stand-in for Google Play services (no device here has the Play services app): only the members
// that the app calls, doing the work through Android's own LocationManager.
package com.google.android.gms.location;

/** Called under its shrunk names: a() creates, a(int) sets the interval, b() sets nothing told. */
public final class LocationRequest {
    long intervalMs = 1000;

    public static LocationRequest a() {
        return new LocationRequest();
    }

    public LocationRequest a(int intervalMs) {
        this.intervalMs = intervalMs;
        return this;
    }

    public LocationRequest b() {
        return this;
    }
}
