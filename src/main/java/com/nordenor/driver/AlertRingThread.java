/*
 * Plays one alert cue for a tick of RequestCountdownTimer on its own thread: a 500 ms vibration
 * and the default notification sound.
 */
package com.nordenor.driver;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

final class AlertRingThread extends Thread {
    final RequestCountdownTimer countdown;

    AlertRingThread(RequestCountdownTimer requestCountdownTimer) {
        this.countdown = requestCountdownTimer;
    }

    public final void run() {
        OpenAlert alert = this.countdown.alert;
        // With no ringtone there is no vibration either.
        Ringtone ringtone = RingtoneManager.getRingtone(alert, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Vibrator v = (Vibrator) alert.getSystemService(Context.VIBRATOR_SERVICE);
        int i = 0;
        // n is 1, so the loop body runs once per thread.
        int n = 1;
        if (ringtone != null) {
            while (i < n) {
                v.vibrate(500);
                ringtone.play();
                // Polls every 100 ms and stops waiting after 5000 ms (50 polls) even if the sound
                // is still playing; the ringtone is not stopped here.
                long remainingMs = 5000;
                while (ringtone.isPlaying() && remainingMs > 0) {
                    remainingMs -= 100;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                i++;
            }
        }
    }
}
