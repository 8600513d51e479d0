/*
 * Clears the four window flags that let the alert wake the screen, keep it on and show over the
 * lock screen, on the OpenAlert.activity window.
 */
package com.nordenor.driver;

import android.view.WindowManager;

final class WindowFlagsClearer implements Runnable {
    WindowFlagsClearer() {
    }

    public final void run() {
        OpenAlert.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        OpenAlert.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        OpenAlert.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        OpenAlert.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
}
