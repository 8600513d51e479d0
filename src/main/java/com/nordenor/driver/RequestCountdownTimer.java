/*
 * Counts down the 12 seconds a driver has to answer an order alert, starting an AlertRingThread on
 * each 3-second tick; when time runs out it sends a rejected reply with comment "timeisup" and
 * closes the alert.
 */
package com.nordenor.driver;

import android.os.CountDownTimer;

import org.json.JSONException;
import org.json.JSONObject;

final class RequestCountdownTimer extends CountDownTimer {
    final OpenAlert alert;

    RequestCountdownTimer(OpenAlert alert) {
        super(12000, 3000);
        this.alert = alert;
    }

    public final void onFinish() {
        try {
            String idd = Long.toHexString(Double.doubleToLongBits(Math.random()));
            HopinService.pendingReplyId = idd.substring(idd.length() - 3, idd.length());
            HopinService.pendingReply = "rejected";
            HopinService.sendMessage(new JSONObject().put("comname", "OrderRequestReply").put("ack", "1").put("id", HopinService.pendingReplyId).put("reply", "rejected").put("cust_id", HopinService.pendingCustomerId).put("comment", "timeisup").put("order_id", HopinService.pendingOrderId).toString());
        } catch (JSONException e) {
        }
        OpenAlert.isOpen = false;
        OpenAlert.closeAlertBox();
    }

    public final void onTick(long millisUntilFinished) {
        // A fresh thread per tick keeps the sound playback and its sleeps off the timer's callback
        // thread.
        new AlertRingThread(this).start();
    }
}
