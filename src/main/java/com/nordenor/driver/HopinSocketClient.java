/*
 * Drives the driver side of the server protocol over a websocket, using static connection,
 * authentication and order state held in HopinService. On open it authenticates. Each text message
 * is parsed as JSON and dispatched on its comname: pings are echoed, the authentication ack marks
 * the driver free, order requests are acknowledged and then auto-rejected or shown in OpenAlert,
 * and reply acks either hand over to the main activity or reset the order. Close and error both
 * end in HopinService.disconnect. A malformed message, or one missing a required field, is dropped
 * silently.
 */
package com.nordenor.driver;

import android.content.Intent;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Date;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

//HopinSocketClient extends Websocketclient class to handle websocket callbacks and messages
//Main processing of the messages from the server is done here
final class HopinSocketClient extends WebSocketClient {
    final HopinService service;

    HopinSocketClient(HopinService service, URI uri, Draft draft) {
        // Passes no extra HTTP headers and a connect timeout of 0 to the library.
        super(uri, draft, null, 0);
        this.service = service;
    }


    @Override
    public final void onClose(int code, String reason, boolean remote) {
        // The urgent connection-error notification appears only when neither the activity is in
        // front nor an order is running.
        if (!HopIN.isActive && !HopinService.isRunning) {
            AlertNotifier.showNotification("NORDENOR", HopinService.connectionErrorText, 2);
        }
        HopinService.disconnect();
    }

    @Override
    public final void onError(Exception ex) {
        HopinService.disconnect();
    }

    @Override
    public final void onMessage(String message) {
        String id = "";
        try {
            JSONObject json = new JSONObject(message);
            // A message without comname throws JSONException, which the outer catch swallows.
            String jsonCmd = json.getString("comname");
            if (jsonCmd.equals("p")) {
                try {
                    id = json.getString("id");
                    // The ping is answered with its own id so the server can pair request and
                    // answer.
                    HopinService.sendMessage(new JSONObject().put("comname", "ackp").put("id", id).put("ackrep", "pOK").toString());

                } catch (JSONException e1) {
                } catch (Exception e2) {
                }
            } else if (jsonCmd.equals("ackimexistingtaxidriver")) {
                // A contains check, so any ackrep holding the OK token counts as success.
                if (json.getString("ackrep").contains("imexistingtaxidriverOK")) {
                    HopinService.isAuthenticated = true;
                    HopinService.isAuthenticating = false;
                    HopinService.authAttempts = 0;
                    // A level-1 notification also clears the urgent flag, so a later connection
                    // error can alert again.
                    AlertNotifier.showNotification("NORDENOR", HopinService.powerSavingModeText, 1);
                    try {
                        HopinService.sendMessage(new JSONObject().put("comname", "mystatus").put("ackrep", "").put("my_status", "free").toString());
                    } catch (JSONException e5) {
                    } catch (Exception e6) {
                    }
                } else {
                    // A failed authentication stops the whole service rather than retrying.
                    service.stopService(new Intent(HopinService.instance, HopinService.class));
                }
            } else if (jsonCmd.equals("OrderRequest") && HopinService.isConnected && HopinService.isAuthenticated) {
                try {
                    // The receipt ack is sent before the accept-or-reject decision, even for
                    // requests rejected just below.
                    HopinService.sendMessage(new JSONObject().put("comname", "ackOrderRequest").put("id", json.getString("id")).put("ackrep", "OrderRequestOK").toString());
                } catch (JSONException e3) {
                } catch (Exception ex) {
                }
                // Auto-rejects while an alert is already open or within 5000 ms of the last
                // alert's startTime. For example, a second request 3000 ms after the first alert
                // opened gives 3000 < 5000 and is rejected.
                if (OpenAlert.isOpen || new Date().getTime() - HopinService.startTime < 5000) {
                    String myID = Long.toHexString(Double.doubleToLongBits(Math.random()));
                    // Uses the last three hex digits of a random double's bit pattern as this
                    // reply's id.
                    String myrandomid = myID.substring(myID.length() - 3, myID.length());
                    // A missing cust_id or order_id throws to the outer catch, so no reply is sent
                    // after the ack.
                    HopinService.sendMessage(new JSONObject().put("comname", "OrderRequestReply").put("ack", "1").put("id", myrandomid).put("reply", "rejected").put("cust_id", json.getString("cust_id")).put("order_id", json.getString("order_id")).toString());
                } else {
                    // Restarts the 5-second window. If order_id is missing, startTime and
                    // pendingCustomerId are already updated when the exception leaves the block.
                    HopinService.startTime = new Date().getTime();
                    // pendingReplyId starts as the request id; the alert's reply replaces it
                    // with its own id, which the server's ack must match.
                    HopinService.pendingCustomerId = json.getString("cust_id");
                    HopinService.pendingOrderId = json.getString("order_id");
                    HopinService.pendingReplyId = json.getString("id");
                    HopinService.isRunning = false;
                    // Taken before the activity starts so the screen is on when the alert is
                    // built.
                    AlertNotifier.acquireWakeLock();
                    Intent intent = new Intent(service, OpenAlert.class);
                    // Starting an activity from a Service context requires a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The raw order JSON is passed whole; OpenAlert.buildDialog parses it again.
                    intent.putExtra("com.nordenor.driver.OpenAlert", message);
                    service.startActivity(intent);
                }
// acknowledgement of Request Reply
            } else if (jsonCmd.equals("ackOrderRequestReply")) {
                String ackReply = json.getString("ackrep");
                String replyId = json.getString("id");
                // Acceptance needs the accepted token and an id equal to the pending reply id.
                if (ackReply.contains("OrderRequestReplyaccepted") && replyId.equals(HopinService.pendingReplyId)) {
                    service.setNotification(HopinService.appStartingText);
                    HopinService.isRunning = true;
                    LocationTracker.stopLocation();
                    service.openMainActivity();
                    OpenAlert.clearWaitingForResponse();
                    // The socket is closed once the main activity takes over the accepted order.
                    HopinService.disconnect();
                    return;
                }
                // A rejection is acted on only if it is exactly rejectedOK, the ids match and
                // pendingReply is "accepted"; otherwise it is ignored.
                if (!ackReply.equals("OrderRequestReplyrejectedOK") || !replyId.equals(HopinService.pendingReplyId) || !HopinService.pendingReply.equals("accepted")) {
                    return;
                }
                HopinService.pendingReply = "";
                HopinService.isRunning = false;
                String replytext = HopinService.orderNotConfirmedText;
                try {
                    // The server's replytext is optional; without it the default not-confirmed
                    // text is shown.
                    replytext = json.getString("replytext");
                } catch (JSONException e) {
                }
                service.setNotification(replytext);
                // Clears the pending order so the next request starts from a blank state.
                HopinService.resetOrderState();
                OpenAlert.clearWaitingForResponse();
            } else if (jsonCmd.contains("ackp")) {
                // Any command containing ackp counts as a ping answer and resets the missed-ping
                // counter.
                HopinService.pingCount = 0;
            } else if (jsonCmd.contains("whoareyou")) {
                // Re-authenticates only on an open socket that is not mid-connect.
                if (HopinService.isConnected && !HopinService.isConnecting) {
                    service.authenticate();
                }
            } else if (jsonCmd.contains("IncomingMessage")) {
// an incoming message stops all other processing
                HopinService.isRunning = true;
                // The same hand-over as an accepted order: stop tracking, open the main activity,
                // close the socket.
                LocationTracker.stopLocation();
                service.openMainActivity();
                OpenAlert.clearWaitingForResponse();
                HopinService.disconnect();
            }
        } catch (NumberFormatException e2) {
        } catch (JSONException e4) {
        }
    }

    @Override
    public final void onMessage(ByteBuffer message) {
    }

    @Override
    public final void onOpen(ServerHandshake handshakedata) {
        // Flags are set before authenticate so that a whoareyou arriving afterwards passes the
        // connected check.
        HopinService.isConnected = true;
        HopinService.isConnecting = false;
        service.authenticate();
    }

    @Override
    public final void onWebsocketMessageFragment(WebSocket conn, Framedata frame) {
    }
}
