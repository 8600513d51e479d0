/*
 * Waits about 60.5 seconds for the accepted order to be confirmed, starting a ResponseCheckThread
 * every 1.5 seconds; if time runs out it shows the not-confirmed toast and closes the alert.
 */
package com.nordenor.driver;

import android.os.CountDownTimer;
import android.widget.Toast;

final class AcceptCountdownTimer extends CountDownTimer {
    final AcceptClickListener acceptListener;

    AcceptCountdownTimer(AcceptClickListener acceptClickListener) {
        super(60500, 1500);
        this.acceptListener = acceptClickListener;
    }

    public final void onFinish() {
        Toast.makeText(this.acceptListener.alert.context, String.valueOf(HopinService.orderNotConfirmedText), Toast.LENGTH_LONG).show();
        OpenAlert.isOpen = false;
        OpenAlert.closeAlertBox();
    }

    public final void onTick(long millisUntilFinished) {
        new ResponseCheckThread(this).start();
    }
}
