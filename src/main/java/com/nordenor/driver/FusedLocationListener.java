/*
 * Receives fused-provider updates and stores each one in LocationTracker's GPS slot with the
 * current time, so getBestLocation ranks fused fixes exactly like raw GPS fixes.
 */
package com.nordenor.driver;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

import java.util.Date;

final class FusedLocationListener implements LocationListener {
    @Override
    public final void onLocationChanged(Location location) {
        LocationTracker.gpsLocation = location;
        LocationTracker.gpsLocationTime = new Date();
    }
}
