/*
 * Handles the reject button: cancels the request countdown, sends a rejected OrderRequestReply
 * with comment "button", and closes the alert at once without waiting for an answer.
 */
package com.nordenor.driver;

import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

final class RejectClickListener implements DialogInterface.OnClickListener {
    final OpenAlert alert;

    RejectClickListener(OpenAlert alert) {
        this.alert = alert;
    }

    public final void onClick(DialogInterface dialog, int arg1) {
        this.alert.countdownTimer.cancel();
        try {
            String idd = Long.toHexString(Double.doubleToLongBits(Math.random()));
            // Same three-hex-digit random id as the accept path, stored with pendingReply on
            // HopinService before the send.
            HopinService.pendingReplyId = idd.substring(idd.length() - 3, idd.length());
            HopinService.pendingReply = "rejected";
            HopinService.sendMessage(new JSONObject().put("comname", "OrderRequestReply").put("ack", "1").put("id", HopinService.pendingReplyId).put("reply", "rejected").put("cust_id", HopinService.pendingCustomerId).put("comment", "button").put("order_id", HopinService.pendingOrderId).toString());
        } catch (JSONException e) {
        }
        // A JSONException only skips the send; the alert still closes.
        OpenAlert.isOpen = false;
        OpenAlert.closeAlertBox();
    }
}
