/*
 * Registers fused location updates once the Play Services client built in
 * LocationTracker.startLocation has connected.
 */
package com.nordenor.driver;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

final class LocationConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    @Override
    public final void onConnected(Bundle bundle) {
        LocationTracker.locationRequest = LocationRequest.create();
        LocationTracker.locationRequest.b();
        // setInterval takes milliseconds, so the default intervalMs of 1000 asks for about one
        // update per second.
        LocationTracker.locationRequest.setInterval(LocationTracker.intervalMs.intValue());
        try {
            // Any failure to register is swallowed, leaving the client connected but with no
            // updates reaching fusedListener.
            LocationServices.FusedLocationApi.requestLocationUpdates(LocationTracker.apiClient, LocationTracker.locationRequest, LocationTracker.fusedListener);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onConnectionSuspended(int cause) {
    }
}
