/*
 * Stores each network-provider fix and its arrival time in LocationTracker, where getBestLocation
 * compares it with the GPS slot by age and accuracy. startLocation registers it for updates every
 * 10 seconds, and the provider-state callbacks do nothing.
 */
package com.nordenor.driver;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Date;

final class NetworkLocationListener implements LocationListener {
    @Override
    public final void onLocationChanged(Location netloc) {
        LocationTracker.networkLocation = netloc;
        LocationTracker.networkLocationTime = new Date();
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
