// Stand-in for Google Play services (no device here has the Play services app): only the members
// that the app calls, doing the work through Android's own LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
