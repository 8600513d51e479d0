/*
 * Calls each action on the PhonegapPlugins instance that Cordova's plugin manager created for a
 * real HopIN activity, so the actions act on that activity's window, web view and lifecycle.
 * Replies arrive in Reply, which keeps the PluginResult and opens a latch for actions that answer
 * later or from another thread. Before each test, gps and network are enabled on Robolectric's
 * LocationManager, the tracker's fixes and log are cleared, and SetMyCredentials sets account type
 * t and en labels.
 */
package com.nordenor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.nordenor.driver.plugin.pgplugins.PhonegapPlugins;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** The plugin's actions, called through the plugin that Cordova's plugin manager made. */
@RunWith(RobolectricTestRunner.class)
public class PhonegapPluginsTest {
    private ActivityController<HopIN> controller;
    private PhonegapPlugins plugin;
    private ShadowLocationManager locations;

    /** Keeps what the plugin replies. */
    static final class Reply extends CallbackContext {
        /**
         * Counts once, so only the first reply releases waiters, while result keeps the latest.
         */
        final CountDownLatch sent = new CountDownLatch(1);
        PluginResult result;

        Reply() {
            // No web view is given, and sendPluginResult is overridden, so replies stay here
            // instead of reaching a page.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
            sent.countDown();
        }
    }

    @Before
    public void startApp() throws Exception {
        controller = Robolectric.buildActivity(HopIN.class).setup();
        // Taken from the plugin manager so the test uses the same instance the web view's bridge
        // would call.
        plugin = (PhonegapPlugins) StartTest.appView(controller.get()).getPluginManager().getPlugin("PhonegapPlugins");
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationTracker.gpsLocation = null;
        LocationTracker.networkLocation = null;
        LocationTracker.log = "";
        // Account type t keeps location on the location manager, as
        // watchPositionWithLocationManagerForAccountTypeT shows.
        execute("SetMyCredentials", "driver", "secret", "t", "en");
    }

    @After
    public void stopLocation() {
        // The tracker is static, so location requests would otherwise carry over into the next
        // test.
        LocationTracker.stopLocation();
    }

    private Reply execute(String action, Object... args) throws JSONException {
        Reply reply = new Reply();
        // execute returns false for actions it doesn't handle, so a misspelled action name fails
        // here.
        assertTrue(action, plugin.execute(action, new JSONArray(args), reply));
        return reply;
    }

    private static Location fix(String provider, double lat, double lng, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock and elapsed-realtime times are set to now, so the fix counts as
        // current to code that checks either one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void setMyCredentialsStoresThemAndSetsTheLanguage() throws Exception {
        Reply reply = execute("SetMyCredentials", "jan", "pw", "c", "sk");
        assertEquals(PluginResult.Status.OK.ordinal(), reply.result.getStatus());
        assertEquals("jan", HopinService.userName);
        assertEquals("pw", HopinService.password);
        assertEquals("c", HopinService.accountType);
        assertEquals("Áno", HopinService.yesLabel);
        assertEquals("Overuje sa stav objednávky", HopinService.verifyingOrderText);

        // An unknown language code falls back to the English labels.
        execute("SetMyCredentials", "jan", "pw", "c", "xx");
        assertEquals("Yes", HopinService.yesLabel);
        assertEquals("Today at", HopinService.todayAtLabel);

        try {
            // With only three arguments, reading the fourth throws JSONException from the
            // JSONArray.
            execute("SetMyCredentials", "jan", "pw", "c");
            fail("three arguments");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void watchPositionWithLocationManagerForAccountTypeT() throws Exception {
        // The timeout option becomes the tracker's interval, and both gps and network are
        // requested.
        execute("WatchPositionStart", "{\"timeout\":\"5000\"}");
        assertEquals("lm", LocationTracker.currentProvider);
        assertEquals(Integer.valueOf(5000), LocationTracker.intervalMs);
        assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        // 48.1486123 and 17.1077456 come back rounded to five decimals: 48.14861 and 17.10775.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.1486123, 17.1077456, 5));
        ShadowLooper.idleMainLooper();
        Reply result = execute("WatchPositionResult");
        assertTrue(result.sent.await(5, TimeUnit.SECONDS));
        JSONObject json = new JSONObject(result.result.getMessage());
        assertEquals(48.14861, json.getDouble("lat"), 1e-9);
        assertEquals(17.10775, json.getDouble("lng"), 1e-9);
        assertEquals(5.0, json.getDouble("acc"), 1e-9);
        assertTrue(json.getString("debug").contains("| new "));
        assertEquals("", LocationTracker.log);

        execute("WatchPositionStop");
        assertNull(LocationTracker.currentProvider);
        assertEquals(0, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void watchPositionResultSendsNothingWithoutAFix() throws Exception {
        Reply result = execute("WatchPositionResult");
        // Without any fix nothing is sent, and the latch stays closed for the whole second.
        assertFalse(result.sent.await(1, TimeUnit.SECONDS));
    }

    @Test
    public void watchPositionWithFusedProviderWhenPlayServicesIsInstalled() throws Exception {
        // A package installed under this name, with the fused provider enabled, makes account type
        // c use lc instead of lm.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        locations.setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        execute("SetMyCredentials", "driver", "secret", "c", "en");

        execute("WatchPositionStart", "{\"timeout\":\"2000\"}");
        ShadowLooper.idleMainLooper();
        assertEquals("lc", LocationTracker.currentProvider);
        locations.simulateLocation(fix(LocationManager.FUSED_PROVIDER, 46.05, 14.5, 8));
        ShadowLooper.idleMainLooper();
        // The fused fix is stored as the tracker's gps location.
        assertEquals(46.05, LocationTracker.getGpsLocation().getLatitude(), 1e-9);

        execute("WatchPositionStop");
        assertNull(LocationTracker.currentProvider);
        assertEquals(0, locations.getLocationRequests(LocationManager.FUSED_PROVIDER).size());

        // The connection fails (Play services went away meanwhile): location falls back to "lm".
        execute("WatchPositionStart", "{\"timeout\":\"2000\"}");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        ShadowLooper.idleMainLooper();
        assertEquals("lm", LocationTracker.currentProvider);
    }

    @Test
    public void watchPositionFallsBackToLocationManagerWithoutPlayServices() throws Exception {
        execute("SetMyCredentials", "driver", "secret", "c", "en");
        execute("WatchPositionStart", "{\"timeout\":\"2000\"}");
        // With no such package installed, account type c falls back to lm.
        assertEquals("lm", LocationTracker.currentProvider);
    }

    @Test
    public void isGPSenabledAnswersTheProviderState() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("true", execute("isGPSenabled").result.getStrMessage());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("false", execute("isGPSenabled").result.getStrMessage());
    }

    @Test
    public void isMockEnabledWaitsForAGpsFixAndTellsItsSource() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        // Mock locations are switched off in settings, so the answer must come from the fix's own
        // mock flag.
        Reply reply = execute("isMockEnabled");
        // Another action while the check waits keeps the pending reply for its own callback.
        execute("isGPSenabled");
        assertNull(reply.result);
        Location mock = fix(LocationManager.GPS_PROVIDER, 48.1, 17.1, 5);
        mock.setMock(true);
        LocationTracker.gpsLocation = mock;
        // The pending check answers once the gps fix appears, without any further call.
        assertTrue(reply.sent.await(5, TimeUnit.SECONDS));
        assertEquals("true", reply.result.getStrMessage());

        // Called, as from the web view's bridge, on a thread without a Looper.
        LocationTracker.gpsLocation = fix(LocationManager.GPS_PROVIDER, 48.1, 17.1, 5);
        Reply[] fromBridge = new Reply[1];
        Thread bridge = new Thread(() -> {
            try {
                fromBridge[0] = execute("isMockEnabled");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        bridge.start();
        bridge.join();
        assertTrue(fromBridge[0].sent.await(5, TimeUnit.SECONDS));
        // A fix without the mock flag gives false.
        assertEquals("false", fromBridge[0].result.getStrMessage());
    }

    @Test
    public void openLocationSettingsStartsTheSettingsScreen() throws Exception {
        execute("OpenLocationSettings");
        // Recorded on the activity, so the settings screen is started from it rather than from the
        // application context.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void bringAppToFrontRestartsHopIN() throws Exception {
        execute("BringAppToFront");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HopIN.class.getName(), intent.getComponent().getClassName());
        // Recorded on the application, matching restartApp starting the activity through
        // appContext.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void keepScreenUnlockedAddsTheFourWindowFlags() throws Exception {
        execute("KeepScreenUnlocked");
        // Idling runs any work the action posted to the UI thread before the flags are read.
        ShadowLooper.idleMainLooper();
        int flags = controller.get().getWindow().getAttributes().flags;
        int wanted = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        // Masking with wanted ignores the other flags the window already carries.
        assertEquals(wanted, flags & wanted);
    }

    @Test
    public void setHardwareAccelerationSwitchesTheWebViewLayer() throws Exception {
        View webView = StartTest.appView(controller.get()).getView();
        execute("SetHardwareAcceleration", "true");
        ShadowLooper.idleMainLooper();
        assertEquals(View.LAYER_TYPE_HARDWARE, webView.getLayerType());
        // The string "no" turns the web view back to a software layer.
        execute("SetHardwareAcceleration", "no");
        ShadowLooper.idleMainLooper();
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
    }

    @Test
    public void serviceStatusDecidesWhetherTheBackgroundStartsHopinService() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // ServiceStatus sets HopIN.keepServiceAlive, which onPause reads to decide whether to
        // start the service.
        execute("ServiceStatus", "false");
        controller.pause();
        assertFalse(HopIN.isActive);
        assertNull(app.getNextStartedService());

        controller.resume();
        execute("ServiceStatus", "true");
        controller.pause();
        assertEquals(HopinService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        controller.resume();
        assertTrue(HopIN.isActive);
        // Resuming stops the service just started, as onResume always does.
        assertEquals(HopinService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // Called directly, since the execute helper would assert that the action was handled.
        assertFalse(plugin.execute("NoSuchAction", new JSONArray(), new Reply()));
    }
}
