/*
 * Starts HopIN through Robolectric from the launch intent that the package manager gives for the
 * app's package, then reads Cordova's web view out of a private CordovaActivity field by
 * reflection. The test checks that the view loaded the bundled index.html, that the service name
 * PhonegapPlugins resolves to a PhonegapPlugins instance, and that HopIN's static isActive and
 * appContext were set during startup.
 */
package com.nordenor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import com.nordenor.driver.plugin.pgplugins.PhonegapPlugins;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's start, as README runs it: HopIN from its launcher intent, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsHopINWithStartPageAndPlugin() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.nordenor.driver");
        // setup() drives the activity through create, start, post-create and resume, so the web
        // view and plugin manager exist once it returns.
        HopIN activity = Robolectric.buildActivity(HopIN.class, launch).setup().get();
        // Runs the tasks still posted to the main looper during startup, so that their effects are
        // in place before the checks read the state.
        ShadowLooper.idleMainLooper();
        CordovaWebView appView = appView(activity);
        // A name that maps to no plugin gives null here, which fails the instanceof check below.
        Object plugin = appView.getPluginManager().getPlugin("PhonegapPlugins");
        System.out.println("HopIN started; start page: " + appView.getUrl() + "; plugin PhonegapPlugins: " + plugin);
        assertEquals("file:///android_asset/www/index.html", appView.getUrl());
        assertTrue(plugin instanceof PhonegapPlugins);
        assertTrue(HopIN.isActive);
        assertNotNull(HopIN.appContext);
    }

    /**
     * The field is looked up on CordovaActivity because getDeclaredField does not see inherited
     * fields, so asking HopIN would throw NoSuchFieldException.
     */
    static CordovaWebView appView(HopIN activity) throws Exception {
        java.lang.reflect.Field field = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }
}
