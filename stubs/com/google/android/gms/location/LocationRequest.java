// Stand-in for Google Play services (no device here has the Play services app): only the members
// that the app calls, doing the work through Android's own LocationManager.
package com.google.android.gms.location;

/** b() is called under a shrunk name that its use does not tell; it sets nothing here. */
public final class LocationRequest {
    /**
     * One second here; Play services' default is one hour.
     */
    long intervalMs = 1000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long intervalMs) {
        this.intervalMs = intervalMs;
        return this;
    }

    public LocationRequest b() {
        return this;
    }
}
