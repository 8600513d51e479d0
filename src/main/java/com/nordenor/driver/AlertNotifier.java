/*
 * Keeps one screen-waking wake lock and one status-bar notification in static fields, so any
 * caller can switch them on or off without holding a reference. The wake lock is taken before an
 * order alert opens and released when the alert closes. showNotification first cancels the
 * previous notification, then posts under a fixed id. Level 2 selects the urgent icon and blocks
 * repeated urgent posts until a lower level is shown.
 */
package com.nordenor.driver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

public final class AlertNotifier {


    /**
     * Replaced on every acquire; releaseWakeLock releases only the lock stored here.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private static NotificationManager notificationManager = null;
    /**
     * Set by a level-2 call and cleared by any other level. While it is set, later level-2 calls
     * return early, so two connection errors in a row post only one notification.
     */
    private static boolean urgentShown = false;


    public static void acquireWakeLock() {
        if (HopIN.isActive) {
            // The two flags make acquiring the lock turn the screen on bright, not just keep it
            // on. The context comes from the activity while it is active, otherwise from the
            // service.
            wakeLock = ((PowerManager) HopIN.appContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            wakeLock.acquire();
        } else {
            wakeLock = ((PowerManager) HopinService.appContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            wakeLock.acquire();
        }
    }

    public static void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    public static void showNotification(String title, String text, int level) {
        if (level == 2 && urgentShown) {
            return;
        }
        // Cancelling first means at most one notification from this class is visible at a time.
        cancelNotification();
        int icon;
        if (level == 2) {
            urgentShown = true;
            icon = R.drawable.ic_stat_notification_e;
        } else {
            urgentShown = false;
            icon = R.drawable.ic_stat_notification;
        }
        notificationManager = (NotificationManager) HopinService.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(HopinService.instance);
        mBuilder.setContentTitle(title).setContentIntent(PendingIntent.getActivity(HopinService.instance, 0, new Intent(HopinService.instance, HopIN.class), 0)).setContentText(text).setSmallIcon(icon);
        // The fixed id 1293 makes each post replace the previous one, and cancelNotification uses
        // the same id.
        notificationManager.notify(1293, mBuilder.getNotification());
    }

    public static void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(1293);
            // Nulling the manager makes a second cancel do nothing until showNotification stores a
            // manager again.
            notificationManager = null;
        }
    }
}
