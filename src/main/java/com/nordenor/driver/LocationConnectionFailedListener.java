/*
 * When the Play Services client cannot connect, restarts tracking on the platform LocationManager.
 * startLocation first runs stopLocation if a provider is still recorded.
 */
package com.nordenor.driver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

final class LocationConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        LocationTracker.startLocation("lm");
    }
}
