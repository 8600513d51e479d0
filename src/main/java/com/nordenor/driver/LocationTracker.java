/*
 * Collects location fixes from the fused, GPS and network listeners into static fields and picks
 * one for callers. startLocation chooses the provider: fused ("lc") when Play Services is
 * available, otherwise the platform LocationManager ("lm"). A failed fused connection later
 * switches to "lm" through LocationConnectionFailedListener. getBestLocation ranks the stored
 * fixes by presence, age and accuracy, then rounds the winner. stopLocation unregisters whatever
 * currentProvider names, and startLocation calls it before every restart so listeners are never
 * registered twice.
 */
package com.nordenor.driver;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

public final class LocationTracker {
    private static boolean gpsEnabled = false;
    private static boolean networkEnabled = false;
    private static boolean passiveEnabled = false;
    /**
     * Written by both the GPS and the fused listener, so this slot holds whichever fix arrived
     * last.
     */
    static Date gpsLocationTime = null;
    static Location gpsLocation = null;
    private static Location cachedLocation = null;
    static Date networkLocationTime = null;
    static Location networkLocation = null;
    private static Location fallbackLocation = null;
    private static Location lastKnownLocation = null;
    private static Date lastKnownTime = null;
    private static Location passiveLocation = null;
    private static LocationManager locationManager;

    static GoogleApiClient apiClient;

    /**
     * Trace markers appended here are not capped; only GpsLocationListener truncates the log.
     */
    public static String log = "";
    /**
     * "lc" for fused, "lm" for LocationManager, null when stopped; stopLocation branches on it.
     */
    public static String currentProvider = null;
    /**
     * Update interval in milliseconds for GPS and fused requests; network requests use a fixed
     * 10000.
     */
    public static Integer intervalMs = 1000;

    static LocationRequest locationRequest;

    /**
     * Flat-earth approximation: the longitude difference is scaled by the cosine of the mean
     * latitude, then Pythagoras is applied and the result is scaled by a 6371 km radius, converted
     * to metres. For example, one degree of latitude gives 0.017453 × 6371 × 1000 ≈ 111,195 m.
     */
    private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {

        lat1 = Math.toRadians(lat1);
        lon1 = Math.toRadians(lon1);
        lat2 = Math.toRadians(lat2);
        lon2 = Math.toRadians(lon2);

        double earthRadius = 6371.0;
        double dLat = (lat2 - lat1);
        double dLon = (lon2 - lon1) * Math.cos((lat1 + lat2) / 2);

        return Math.sqrt(dLat * dLat + dLon * dLon) * earthRadius * 1000;
    }

    /**
     * Returns the best current location depending on location provider type, age and accuracy.
     */
    public static Location getBestLocation() {
        Location bestLocation = null;

        try {
            log += " BL0 ";
            // The GPS fix wins here only if it is under 180000 ms (3 minutes) old, a network fix
            // exists, and the GPS accuracy radius is smaller.
            if ((gpsLocation != null) && (gpsLocationTime != null) && (gpsLocationTime.getTime() > new Date().getTime() - 180000) && (networkLocation != null) && (gpsLocation.getAccuracy() < networkLocation.getAccuracy()))
                // gps location very recent and more accurate
            {
                bestLocation = gpsLocation;
                log += " BL1 ";
            } else if ((gpsLocation != null) && (networkLocation == null)) {
                // network says no
                bestLocation = gpsLocation;
                log += " BL2 ";
            } else if ((gpsLocation != null) && (networkLocation != null) && (gpsLocationTime != null) && (networkLocationTime != null) && (gpsLocationTime.getTime() - networkLocationTime.getTime() > 15000) && (gpsLocation.getAccuracy() < networkLocation.getAccuracy())) {
                // gps is minimum 15 seconds newer and more accurate
                bestLocation = gpsLocation;
                log += " BL3 ";
            } else if ((gpsLocation != null) && (networkLocation != null)) {
                // With both fixes present and neither GPS test passed, the network fix is chosen.
                bestLocation = networkLocation;
                log += " BL4 ";
            } else if ((networkLocation != null) && (cachedLocation != null) && (distanceMeters(networkLocation.getLatitude(), networkLocation.getLongitude(), cachedLocation.getLatitude(), cachedLocation.getLongitude()) < networkLocation.getAccuracy())) {
                bestLocation = cachedLocation;
                // Sets accuracy on the stored cachedLocation object itself, not on a copy.
                bestLocation.setAccuracy(1000);
                log += " BL5 ";
            } else if (networkLocation != null) {
                bestLocation = networkLocation;
                log += " BL6 ";
            } else if ((networkLocation == null) && (fallbackLocation != null) && (cachedLocation != null) && (distanceMeters(fallbackLocation.getLatitude(), fallbackLocation.getLongitude(), cachedLocation.getLatitude(), cachedLocation.getLongitude()) < fallbackLocation.getAccuracy())) {
                bestLocation = cachedLocation;
                bestLocation.setAccuracy(1000);
                log += " BL7 ";

            } else if (fallbackLocation != null) {
                bestLocation = fallbackLocation;
                log += " BL8 ";
            } else if (lastKnownLocation != null) {
                bestLocation = lastKnownLocation;
                log += " BL9 ";
            } else if (cachedLocation != null) {
                bestLocation = cachedLocation;
                bestLocation.setAccuracy(1000);
                log += " BL10 ";
            } else if (passiveLocation != null) {
                bestLocation = passiveLocation;
                log += " BL11 ";
            }
        } catch (NullPointerException e) {
        }


        if (bestLocation != null) {
            // Rounds to 5 decimal places, about a metre: 46.0569412 × 100000 = 4605694.12, rint
            // gives 4605694, and dividing back gives 46.05694. The stored fix object itself is
            // overwritten, so the source field keeps the rounded value.
            double fraction = 100000.0;
            double lat = Math.rint(bestLocation.getLatitude() * fraction) / fraction;
            double lon = Math.rint(bestLocation.getLongitude() * fraction) / fraction;
            bestLocation.setLatitude(lat);
            bestLocation.setLongitude(lon);
        }

        return bestLocation;
    }

    private static LocationListener gpsListener = new GpsLocationListener();
    private static LocationListener networkListener = new NetworkLocationListener();
    public static com.google.android.gms.location.LocationListener fusedListener = new FusedLocationListener();

    public static void startLocation(String startProvider) {
        // The loop repeats only through continue: to wait for a main looper, or to retry as "lm"
        // after Play Services reports unavailable.
        while (true) {
            if (currentProvider != null) {
                stopLocation();
            }

            try {
                // Looper.prepare throws on a thread that already has a looper, and that exception
                // is ignored.
                Looper.prepare();
            } catch (Exception e) {

            }

            if (Looper.getMainLooper() == null) {
                continue;
            }

            if (startProvider == null || startProvider.equals("lc")) {
                // Starting fused tracking discards every stored fix, so getBestLocation returns
                // null until new fixes arrive.
                gpsLocation = null;
                gpsLocationTime = null;
                cachedLocation = null;
                networkLocation = null;
                fallbackLocation = null;
                passiveLocation = null;
                lastKnownLocation = null;
                int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(HopIN.instance);
                // Any result other than 0 (success) falls back to the platform LocationManager on
                // the next pass.
                if (resultCode != 0) {
                    startProvider = "lm";
                    continue;
                } else {

                    if (HopIN.isActive) {
                        apiClient = new GoogleApiClient.Builder(HopIN.appContext).addConnectionCallbacks(connectionCallbacks).addOnConnectionFailedListener(connectionFailedListener).addApi(LocationServices.API).build();
                    } else {
                        apiClient = new GoogleApiClient.Builder(HopIN.appContext).addConnectionCallbacks(connectionCallbacks).addOnConnectionFailedListener(connectionFailedListener).addApi(LocationServices.API).build();
                    }
                    // connect is asynchronous; updates are requested later in
                    // LocationConnectionCallbacks.onConnected.
                    apiClient.connect();
                    currentProvider = "lc";
                }
            } else if (startProvider.equals("lm")) {
                if (HopIN.isActive) {
                    locationManager = (LocationManager) HopIN.instance.getSystemService(Context.LOCATION_SERVICE);
                } else {
                    locationManager = (LocationManager) HopinService.instance.getSystemService(Context.LOCATION_SERVICE);
                }
                currentProvider = "lm";
            }

            if (currentProvider.equals("lm")) {
                try {
                    // Each provider check is separate, so one failing check leaves its flag at the
                    // previous value while the others are still checked.
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                }
                try {
                    networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception e) {
                }
                try {
                    passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
                } catch (Exception e) {
                }

                if (gpsEnabled) {
                    // A minimum distance of 0 means updates arrive on time alone; callbacks run on
                    // the main looper whatever thread calls this.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0, gpsListener, Looper.getMainLooper());
                    log += " Start " + intervalMs + "|";
                }
                if (networkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, networkListener, Looper.getMainLooper());
                }
            }
            break;
        }
    }

    public static void stopLocation() {
        if (currentProvider != null) {
            if (currentProvider.equals("lm")) {
                try {
                    log += " Stop ";
                    locationManager.removeUpdates(gpsListener);
                    locationManager.removeUpdates(networkListener);
                } catch (Exception e) {
                }
            } else if (currentProvider.equals("lc")) {
                try {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, fusedListener);
                } catch (Exception e) {
                }
                // A client that has not connected yet is disconnected too, so it delivers nothing.
                apiClient.disconnect();
            }
            // Clearing the provider lets a second stopLocation do nothing and lets startLocation
            // skip its stop step.
            currentProvider = null;
        }
    }

    public static Location getGpsLocation() {
        return gpsLocation;
    }

    static final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new LocationConnectionCallbacks();
    static final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new LocationConnectionFailedListener();
}
