/*
 * Handles the accept button of the order alert. It stops the request countdown and marks the alert
 * as waiting, then sends an accepted OrderRequestReply through HopinService. Last, it starts an
 * AcceptCountdownTimer whose ticks watch for the answer.
 */
package com.nordenor.driver;

import android.content.DialogInterface;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

final class AcceptClickListener implements DialogInterface.OnClickListener {
    final OpenAlert alert;

    AcceptClickListener(OpenAlert alert) {
        this.alert = alert;
    }

    public final void onClick(DialogInterface dialog, int arg1) {
        this.alert.countdownTimer.cancel();
        // Set before sending; ResponseCheckThread closes the alert once this flag is cleared.
        OpenAlert.waitingForResponse = true;
        try {
            String idd = Long.toHexString(Double.doubleToLongBits(Math.random()));
            // The reply id is the last three hex digits of a random double's bits (a hex string
            // ending in c1f gives "c1f"), kept on HopinService with pendingReply.
            HopinService.pendingReplyId = idd.substring(idd.length() - 3, idd.length());
            HopinService.pendingReply = "accepted";
            HopinService.sendMessage(new JSONObject().put("comname", "OrderRequestReply").put("ack", "1").put("id", HopinService.pendingReplyId).put("reply", "accepted").put("cust_id", HopinService.pendingCustomerId).put("order_id", HopinService.pendingOrderId).toString());
        } catch (JSONException e) {
        }
        Toast.makeText(this.alert.context, String.valueOf(HopinService.verifyingOrderText), Toast.LENGTH_LONG).show();
        this.alert.closeTimer = new AcceptCountdownTimer(this);
        this.alert.closeTimer.start();
    }
}
