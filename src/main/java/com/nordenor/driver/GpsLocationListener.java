/*
 * Stores each raw GPS fix and its arrival time in LocationTracker, then appends a trace entry to
 * the shared log; the provider-state callbacks do nothing.
 */
package com.nordenor.driver;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Date;

final class GpsLocationListener implements LocationListener {
    @Override
    public final void onLocationChanged(Location gpsloc) {
        LocationTracker.gpsLocation = gpsloc;
        LocationTracker.gpsLocationTime = new Date();
        try {
            // Any exception while building the trace text is swallowed, so the fix stored above is
            // kept.
            LocationTracker.log += "| new " + LocationTracker.gpsLocationTime.getTime() + " " + LocationTracker.gpsLocation.getLatitude() + " " + LocationTracker.gpsLocation.getLongitude() + "'|";
        } catch (Exception e) {
        }
        // Truncating keeps the oldest 500 characters plus a marker, so once the log is full, newer
        // entries are dropped. For example, a 520-character log becomes 500 characters plus
        // "cutoff", 506 in total.
        if (LocationTracker.log.length() > 500) {
            LocationTracker.log = LocationTracker.log.substring(0, 500) + "cutoff";
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
