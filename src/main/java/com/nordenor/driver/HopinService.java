/*
 * Holds the dispatch server connection while the app is in the background, keeping its state in
 * static fields that the socket client, the alert and the plugin actions read and write. onCreate
 * opens the socket and schedules keepAlive on the main looper every KEEP_ALIVE_MS. Each round
 * pings a live connection, drops it after MAX_UNANSWERED_PINGS unanswered pings, or reconnects
 * when nothing is connecting and isRunning is false. disconnect clears the four connection flags
 * before it closes the client.
 */
package com.nordenor.driver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.net.URI;

import org.java_websocket.drafts.Draft_6455;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the WebSocket to the dispatch server while the app is in the background. The labels and
 * texts are set by the SetMyCredentials action.
 */
public class HopinService extends Service {
    /** Pause between keep-alive rounds: a ping on a live connection, else a reconnect. */
    static final long KEEP_ALIVE_MS = 10000;
    /** Unanswered pings after which the connection is dropped. */
    static final int MAX_UNANSWERED_PINGS = 3;

    public static HopinService instance;
    public static Context appContext;

    public static String userName, password, accountType, language;
    public static String orderPriceLabel, bonusLabel, surchargeLabel, finalPriceLabel, regularCustomerLabel, infoLabel,
            orderLabel, timedOrderLabel, startLabel, destinationLabel, noteLabel, whenLabel, yesLabel, noLabel,
            directOrderLabel, queuePositionLabel, groupLabel, nowLabel, todayAtLabel;
    public static String verifyingOrderText, orderNotConfirmedText, appStartingText, connectionErrorText,
            backgroundModeText, powerSavingModeText;

    public static boolean isConnected, isConnecting, isAuthenticated, isAuthenticating;
    /** True while an order or incoming message has handed over to the app: no reconnects. */
    public static boolean isRunning;
    public static int authAttempts, pingCount;
    /** When the last order request opened the alert. */
    public static long startTime;
    public static String pendingCustomerId, pendingOrderId, pendingReplyId;
    public static String pendingReply = "";

    private static HopinSocketClient socketClient;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            if (isConnected) {
                // With the limit at 3, the rounds send ids 1, 2 and 3. A fourth round that still
                // finds 3 drops the connection, and the round after that reconnects with the count
                // reset by connect.
                if (pingCount >= MAX_UNANSWERED_PINGS) {
                    disconnect();
                } else {
                    pingCount++;
                    try {
                        sendMessage(new JSONObject().put("comname", "p").put("id", String.valueOf(pingCount)).toString());
                    } catch (JSONException e) {
                    }
                }
            } else if (!isConnecting && !isRunning) {
                connect();
            }
            // Rescheduled unconditionally, so the round keeps going through disconnects and
            // reconnects until onDestroy removes it.
            handler.postDelayed(this, KEEP_ALIVE_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        handler.post(new ToastRunnable(this, backgroundModeText));
        connect();
        // The first round waits a full interval, which gives the connect above time to set
        // isConnected before a ping or reconnect is decided.
        handler.postDelayed(keepAlive, KEEP_ALIVE_MS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Removed before disconnect so that no pending round sees isConnected false and opens a
        // new socket during teardown.
        handler.removeCallbacks(keepAlive);
        disconnect();
        AlertNotifier.cancelNotification();
        super.onDestroy();
    }

    /**
     * A new client is built on every call. isConnecting is set first so a keep-alive round
     * arriving while this connect is pending doesn't start a second one.
     */
    private void connect() {
        isConnecting = true;
        pingCount = 0;
        socketClient = new HopinSocketClient(this, URI.create(getString(R.string.dispatch_server)), new Draft_6455());
        socketClient.connect();
    }

    void authenticate() {
        isAuthenticating = true;
        authAttempts++;
        try {
            sendMessage(new JSONObject().put("comname", "imexistingtaxidriver").put("username", userName).put("password", password).put("accounttype", accountType).put("language", language).toString());
        } catch (JSONException e) {
        }
    }

    /** Sends on the open socket; does nothing without one. */
    static void sendMessage(String message) {
        // Read into a local once, because a closing client's onClose calls disconnect on its own
        // thread and may null the field between the check and the send.
        HopinSocketClient client = socketClient;
        if (client != null && client.isOpen()) {
            client.send(message);
        }
    }

    static void disconnect() {
        isConnected = false;
        isConnecting = false;
        isAuthenticated = false;
        isAuthenticating = false;
        // The field is cleared before close, so a concurrent sendMessage finds null rather than a
        // client that is shutting down.
        HopinSocketClient client = socketClient;
        socketClient = null;
        if (client != null) {
            client.close();
        }
    }

    void setNotification(String text) {
        AlertNotifier.showNotification("NORDENOR", text, 1);
    }

    void openMainActivity() {
        HopIN.restartApp();
    }

    static void resetOrderState() {
        pendingCustomerId = "";
        pendingOrderId = "";
        pendingReplyId = "";
        pendingReply = "";
    }
}
