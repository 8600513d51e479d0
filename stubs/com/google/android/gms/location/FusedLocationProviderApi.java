// Stand-in for Google Play services (no device here has the Play services app): only the members
// that the app calls, doing the work through Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    /** Registers on the fused provider of the client's LocationManager; fixes go to the listener. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        android.location.LocationListener androidListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        // Only the request's interval is used, with no minimum distance; unlike Play services,
        // priority and the other request settings are ignored.
        locationManager(client).requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.intervalMs, 0, androidListener, Looper.getMainLooper());
        registered.put(listener, androidListener);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener androidListener = registered.remove(listener);
        if (androidListener != null) {
            locationManager(client).removeUpdates(androidListener);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
    }
}
