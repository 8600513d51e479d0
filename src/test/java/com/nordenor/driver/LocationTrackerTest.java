/*
 * Checks the rule order of LocationTracker.getBestLocation by putting fixes straight into its
 * static fields and reading which rule the log names. The gps and network fixes and their times
 * are public fields; the other four fixes are private and are set through reflection. Every test
 * starts from all fields null. assertRule clears the log first, so endsWith sees only the rule
 * this call appended.
 */
package com.nordenor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getBestLocation's ordered rules BL1..BL11: the first that matches wins. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private static final String[] OTHER_FIXES = {"cachedLocation", "fallbackLocation", "lastKnownLocation", "passiveLocation"};

    /**
     * Accuracies of 5, 50 and 20 metres set up the comparisons: gps is best, network worst, cached
     * in between.
     */
    private final Location gps = fix(48.1, 17.1, 5);
    private final Location network = fix(48.1001, 17.1001, 50);
    private final Location cached = fix(48.1002, 17.1002, 20);

    @Before
    public void clearFixes() throws Exception {
        LocationTracker.gpsLocation = null;
        LocationTracker.gpsLocationTime = null;
        LocationTracker.networkLocation = null;
        LocationTracker.networkLocationTime = null;
        for (String name : OTHER_FIXES) {
            set(name, null);
        }
    }

    private static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        return location;
    }

    /** The fixes that no listener stores are set as the tracker holds them. */
    private static void set(String field, Location location) throws Exception {
        java.lang.reflect.Field f = LocationTracker.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, location);
    }

    private static void assertRule(String rule, Location expected) {
        LocationTracker.log = "";
        // assertSame requires the very object that was stored; theChosenFixIsRoundedToFiveDecimals
        // shows that rounding therefore changes the returned fix itself.
        assertSame(expected, LocationTracker.getBestLocation());
        assertTrue(LocationTracker.log, LocationTracker.log.endsWith(" " + rule + " "));
    }

    @Test
    public void gpsWinsWhenFreshAndMoreAccurateOrWithoutNetworkOrFifteenSecondsNewer() {
        long now = new Date().getTime();
        LocationTracker.gpsLocation = gps;
        LocationTracker.gpsLocationTime = new Date(now - 200000);
        assertRule("BL2", gps);

        LocationTracker.networkLocation = network;
        LocationTracker.networkLocationTime = new Date(now - 220000);
        assertRule("BL3", gps);

        // Network is now only 5 seconds older than the 200-second-old gps fix. gps is neither
        // fresh nor 15 seconds newer, so network wins under BL4; at 20 seconds apart, BL3 kept
        // gps.
        LocationTracker.networkLocationTime = new Date(now - 205000);
        assertRule("BL4", network);

        LocationTracker.gpsLocationTime = new Date(now);
        assertRule("BL1", gps);

        // gps is still fresh but now less accurate than network's 50, so BL1 no longer applies.
        gps.setAccuracy(60);
        assertRule("BL4", network);
    }

    @Test
    public void withoutGpsTheNetworkThenCachedFallbackAndTheRestAreTaken() throws Exception {
        LocationTracker.networkLocation = network;
        assertRule("BL6", network);
        set("cachedLocation", cached);
        assertRule("BL5", cached);
        // BL5 overwrites the accuracy of the cached object it returns, so it reads 1000
        // afterwards.
        assertEquals(1000, cached.getAccuracy(), 0);

        LocationTracker.networkLocation = null;
        Location fallback = fix(48.1, 17.1, 2000);
        set("fallbackLocation", fallback);
        // A fallback at 2000 loses to the cached fix at 1000 (BL7); at 1 it wins (BL8).
        assertRule("BL7", cached);
        fallback.setAccuracy(1);
        assertRule("BL8", fallback);

        set("fallbackLocation", null);
        Location lastKnown = fix(48.2, 17.2, 30);
        set("lastKnownLocation", lastKnown);
        assertRule("BL9", lastKnown);

        set("lastKnownLocation", null);
        assertRule("BL10", cached);

        set("cachedLocation", null);
        Location passive = fix(48.3, 17.3, 30);
        set("passiveLocation", passive);
        assertRule("BL11", passive);

        set("passiveLocation", null);
        assertNull(LocationTracker.getBestLocation());
    }

    @Test
    public void theChosenFixIsRoundedToFiveDecimals() {
        // Rounding at the fifth decimal gives 46.05123 and -14.50573, the negative value rounding
        // away from zero.
        LocationTracker.gpsLocation = fix(46.0512349, -14.5057251, 5);
        Location best = LocationTracker.getBestLocation();
        assertEquals(46.05123, best.getLatitude(), 1e-12);
        assertEquals(-14.50573, best.getLongitude(), 1e-12);
    }
}
