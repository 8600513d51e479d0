// Stand-in for Google Play services (no device here has the Play services app): only the members
// that the app calls, doing the work through Android's own LocationManager.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
    /** 0 (success) when the Play services package is installed, else 1 (service missing). */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Only checks that the package is installed; unlike Play services, it checks neither its
        // version nor whether it is disabled.
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
