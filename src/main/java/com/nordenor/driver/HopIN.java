/*
 * Hosts the Cordova web view and decides when HopinService runs. Resuming the activity always
 * stops the service; pausing starts it only while keepServiceAlive is set. onCreate stores the
 * static instance and appContext. restartApp, setWindowFlags and setHardwareAcceleration use those
 * fields, so they can be called from code that holds no reference to the activity, but only after
 * onCreate has run.
 */
package com.nordenor.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: Cordova's web view with the start page from res/xml/config.xml.
 */
public class HopIN extends CordovaActivity {
    /**
     * Set in onCreate; setWindowFlags and setHardwareAcceleration dereference it, so calling
     * either before then throws a NullPointerException.
     */
    public static HopIN instance;
    public static Context appContext;
    /** True while the activity is in the foreground. */
    public static boolean isActive = false;
    /** Set by the ServiceStatus action; going to the background then starts HopinService. */
    public static boolean keepServiceAlive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appContext = getApplicationContext();
        loadUrl(launchUrl);
        appView.getView().setOnLongClickListener(new HopinLongClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Stopping on every resume keeps the service from running next to the visible web view;
        // stopping a service that isn't running has no effect.
        stopService(new Intent(this, HopinService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        if (keepServiceAlive) {
            startService(new Intent(this, HopinService.class));
        }
    }

    /** Brings the activity to the front, also from the service. */
    public static void restartApp() {
        Intent intent = new Intent(appContext, HopIN.class);
        // NEW_TASK is required because appContext is not an activity; REORDER_TO_FRONT brings an
        // existing HopIN forward instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        appContext.startActivity(intent);
    }

    /** Adds the four flags that WindowFlagsClearer clears; call it on the UI thread. */
    public static void setWindowFlags() {
        instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    public static void setHardwareAcceleration(final boolean enabled) {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.appView.getView().setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
            }
        });
    }
}
