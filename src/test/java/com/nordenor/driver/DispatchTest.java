/*
 * Runs HopinService under Robolectric against a DispatchServer on the loopback port named by
 * R.string.dispatch_server, so the service's real WebSocket client exchanges JSON with it. Each
 * test begins with the server listening, the static flags reset and the service already
 * authenticated. The server queues every message it gets, so tests can assert on what the client
 * sent. Main-looper time is advanced by hand to drive keep-alive rounds and alert timers, while
 * await polls flags set on socket threads.
 */
package com.nordenor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nordenor.driver.plugin.pgplugins.PhonegapPlugins;

import dispatch.DispatchServer;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** HopinService and the order alert against the dispatch stand-in, over loopback. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
    /** The stand-in, started with the driver's credentials, keeping what it gets. */
    static final class Server extends DispatchServer {
        /**
         * Filled on the server's thread and drained in order by received(), which discards
         * commands a test isn't looking for.
         */
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Volatile because tests set it on the JUnit thread while onMessage reads it on the
         * server's thread. When false, OrderRequestReply messages are still queued but never
         * passed on, so the client gets no answer.
         */
        volatile boolean answerOrderReplies = true;

        Server(int port) {
            super(port, "driver", "secret");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                JSONObject json = new JSONObject(message);
                received.add(json);
                if (answerOrderReplies || !json.getString("comname").equals("OrderRequestReply")) {
                    super.onMessage(conn, message);
                }
            } catch (Exception e) {
                // Any message that isn't JSON with a comname field fails here.
                throw new AssertionError(e);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Counted down after super.onStart, so the port is listening before the service tries
            // to connect.
            started.countDown();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Server server;
    private ServiceController<HopinService> service;

    @Before
    public void startServerAndService() throws Exception {
        server = new Server(URI.create(app.getString(R.string.dispatch_server)).getPort());
        server.start();
        assertTrue(server.started.await(5, TimeUnit.SECONDS));
        // Static fields outlive a test in the same JVM, so every flag the assertions depend on is
        // reset before the service is created.
        HopIN.appContext = app;
        HopIN.isActive = false;
        HopinService.isRunning = false;
        HopinService.startTime = 0;
        HopinService.pendingReply = "";
        OpenAlert.isOpen = false;
        // Must run before create(), since authentication sends whatever credentials are stored at
        // that moment.
        credentials("secret", "sk");
        service = Robolectric.buildService(HopinService.class).create();
        await(() -> HopinService.isAuthenticated);
    }

    @After
    public void stopServerAndService() throws Exception {
        // The service goes first: onDestroy removes the keep-alive round and closes the client,
        // then the server stops within one second.
        service.destroy();
        server.stop(1000);
        clientsClosed();
    }

    /** Waits for the closing clients' threads: each one's onClose calls HopinService.disconnect(). */
    private static void clientsClosed() throws InterruptedException {
        // Matched by the read thread's name prefix. join(5000) bounds each wait, so a stuck thread
        // delays teardown but cannot hang it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("WebSocketConnectReadThread")) {
                thread.join(5000);
            }
        }
    }

    private static void credentials(String password, String language) throws Exception {
        // Goes through the plugin's SetMyCredentials action, so the labels and texts are the ones
        // the app itself would set for that language; the reply is ignored.
        new PhonegapPlugins().execute("SetMyCredentials", new JSONArray(new String[] {"driver", password, "c", language}), new PhonegapPluginsTest.Reply());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 tries of 20 ms give about five seconds. The main looper is idled on each try so that
        // posted work can make the condition true.
        for (int i = 0; i < 250; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The next message with this command that the server got. */
    private JSONObject received(String command) throws Exception {
        // Messages with other commands are consumed and lost, so asking later for a command that
        // was skipped here fails. Each poll waits up to five seconds.
        for (JSONObject json = server.received.poll(5, TimeUnit.SECONDS); json != null; json = server.received.poll(5, TimeUnit.SECONDS)) {
            if (json.getString("comname").equals(command)) {
                return json;
            }
        }
        throw new AssertionError("no " + command);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1293);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static JSONObject order(String id, long startTime) throws Exception {
        // Every field is a string. A start time near now gives an immediate order; one in the
        // future gives a timed order, as timedOrdersShowTodayOrTheDate checks.
        return new JSONObject().put("comname", "OrderRequest").put("id", id).put("cust_id", "c" + id).put("order_id", "o" + id)
                .put("order_start_time", String.valueOf(startTime)).put("distance", "1.2").put("order_place_end", "Airport")
                .put("order_note", "").put("order_place_start", "Main Square 1").put("count", "0").put("priceperorder", "12")
                .put("priceforarrival", "0").put("verified_customer", "1").put("pricetipval", "2").put("ridePriceFinalValue", "14")
                .put("ridePriceCurrency", "EUR");
    }

    /** Sends an order request and opens the alert from the intent that the client started. */
    private OpenAlert openAlert(String id, long startTime) throws Exception {
        return openAlert(order(id, startTime));
    }

    private OpenAlert openAlert(JSONObject order) throws Exception {
        server.broadcast(order.toString());
        // The client acknowledges with the same id before it starts the alert activity.
        assertEquals(order.getString("id"), received("ackOrderRequest").getString("id"));
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(OpenAlert.class.getName(), intent[0].getComponent().getClassName());
        // Robolectric records startActivity instead of launching it, so the alert is built here
        // from the recorded intent.
        OpenAlert alert = Robolectric.buildActivity(OpenAlert.class, intent[0]).setup().get();
        // One second lets the dialog show, far short of the 12 seconds after which an unanswered
        // alert rejects.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return alert;
    }

    /** The yes label is on the negative button, the no label on the positive one. */
    private static void click(int button) {
        // performClick runs the listener at once; idling afterwards runs whatever the listener
        // posted.
        OpenAlert.alertDialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message() {
        return shadowOf(OpenAlert.alertDialog).getMessage().toString();
    }

    @Test
    public void signInAcceptedShowsPowerSavingAndSendsStatusFree() throws Exception {
        JSONObject signIn = received("imexistingtaxidriver");
        assertEquals("driver", signIn.getString("username"));
        assertEquals("free", received("mystatus").getString("my_status"));
        assertEquals(HopinService.powerSavingModeText, text(notification()));
        assertEquals(R.drawable.ic_stat_notification, notification().icon);
        assertEquals(HopinService.backgroundModeText, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInRefusedStopsTheService() throws Exception {
        // Only the stored password changes. The whoareyou broadcast makes the client sign in again
        // with "wrong", which the server, started with "secret", refuses.
        credentials("wrong", "en");
        server.broadcast("{\"comname\":\"whoareyou\"}");
        Intent[] stopped = new Intent[1];
        await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(HopinService.class.getName(), stopped[0].getComponent().getClassName());
    }

    @Test
    public void keepAlivePingsAndSignsInAgain() throws Exception {
        server.broadcast("{\"comname\":\"p\",\"id\":\"42\"}");
        assertEquals("42", received("ackp").getString("id"));

        server.broadcast("{\"comname\":\"whoareyou\"}");
        assertEquals("driver", received("imexistingtaxidriver").getString("username"));

        // One interval runs exactly one keep-alive round. pingCount is 0, so it sends ping id 1.
        ShadowLooper.idleMainLooper(HopinService.KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
        assertEquals("1", received("p").getString("id"));
        // The server answers the ping, and the count returns to zero.
        await(() -> HopinService.pingCount == 0);

        // Too many unanswered pings drop the connection; the next round connects again.
        HopinService.pingCount = HopinService.MAX_UNANSWERED_PINGS;
        ShadowLooper.idleMainLooper(HopinService.KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
        assertFalse(HopinService.isConnected);
        // The old client's read thread must finish onClose before the next round; otherwise its
        // disconnect could clear the flags the new connection sets.
        clientsClosed();
        ShadowLooper.idleMainLooper(HopinService.KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
        await(() -> HopinService.isAuthenticated);
    }

    @Test
    public void lostConnectionShowsTheErrorAndConnectsAgain() throws Exception {
        // Closed from the server's side, so the client sees a lost connection rather than one it
        // closed itself.
        for (WebSocket connection : server.getConnections()) {
            connection.close();
        }
        await(() -> !HopinService.isConnected && notification().icon == R.drawable.ic_stat_notification_e);
        assertEquals(HopinService.connectionErrorText, text(notification()));
        clientsClosed();

        // isRunning is still false, so the next round reconnects and signs in again.
        ShadowLooper.idleMainLooper(HopinService.KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
        await(() -> HopinService.isAuthenticated);
    }

    @Test
    public void incomingMessageStopsLocationBringsTheAppAndDropsTheSocket() throws Exception {
        LocationTracker.startLocation("lm");
        assertEquals("lm", LocationTracker.currentProvider);
        server.broadcast("{\"comname\":\"IncomingMessage\"}");
        await(() -> !HopinService.isConnected);
        assertNull(LocationTracker.currentProvider);
        assertEquals(HopIN.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A full interval passes without a reconnect, because the keep-alive round checks
        // isRunning before calling connect.
        ShadowLooper.idleMainLooper(HopinService.KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
        assertFalse(HopinService.isConnecting);
    }

    @Test
    public void orderRequestOpensTheAlertAndRejectsAnotherWithinFiveSeconds() throws Exception {
        openAlert("101", System.currentTimeMillis());
        assertTrue(OpenAlert.alertDialog.isShowing());
        assertEquals("OBJEDNÁVKA", shadowOf(OpenAlert.alertDialog).getTitle().toString());
        String message = message();
        // The 14 comes from ridePriceFinalValue, the 2 from pricetipval, the 12 from priceperorder
        // and the 1.2km from distance. The empty order_note shows as a dash.
        for (String line : new String[] {"Finálna cena: 14EUR", "Príplatok: 2EUR", "Cena objednávky: 12EUR", "Info: Stály zákazník",
                "Info: Priama objednávka", "Kedy: Teraz 1.2km", "Štart: Main Square 1", "Cieľ: Airport", "Poznámka: -"}) {
            assertTrue(line + " in " + message, message.contains(line));
        }
        assertFalse(message, message.contains("Zľava za príjazd"));
        assertEquals(R.drawable.greenbtn, shadowOf(OpenAlert.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.redbtn, shadowOf(OpenAlert.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).getBackground()).getCreatedFromResId());

        // Sent while the first alert is open and within five seconds of it, so the client rejects
        // it by itself with 102's customer and order ids.
        server.broadcast(order("102", System.currentTimeMillis()).toString());
        JSONObject reply = received("OrderRequestReply");
        assertEquals("rejected", reply.getString("reply"));
        assertEquals("c102", reply.getString("cust_id"));
        assertEquals("o102", reply.getString("order_id"));
        click(AlertDialog.BUTTON_POSITIVE);

        // An order that lacks a line still opens the alert, with its buttons.
        HopinService.startTime = 0;
        JSONObject noDistance = order("103", System.currentTimeMillis());
        noDistance.remove("distance");
        openAlert(noDistance);
        assertTrue(OpenAlert.alertDialog.isShowing());
        assertEquals(HopinService.yesLabel, OpenAlert.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void timedOrdersShowTodayOrTheDate() throws Exception {
        // Switches to the en labels so the expected title and When line can be spelled out.
        credentials("secret", "en");
        long later = System.currentTimeMillis() + 600000;
        openAlert("201", later);
        assertTrue(shadowOf(OpenAlert.alertDialog).getTitle().toString().contains("!!! !TIME ORDER! !!!"));
        SimpleDateFormat day = new SimpleDateFormat("dd.MM");
        // Ten minutes ahead (600000 ms) can cross midnight. So the test picks the form itself:
        // Today at plus HH:mm on the same day, otherwise only dd.MM.
        boolean sameDay = day.format(new Date()).equals(day.format(new Date(later)));
        String when = sameDay ? "Today at " + new SimpleDateFormat("HH:mm").format(new Date(later)) : day.format(new Date(later));
        assertTrue(message(), message().contains("When: " + when));
        click(AlertDialog.BUTTON_POSITIVE);

        HopinService.startTime = 0;
        // Three days ahead is never the same day, so only the dd.MM date is expected.
        long inThreeDays = System.currentTimeMillis() + 3 * 86400000L;
        openAlert("202", inThreeDays);
        assertTrue(message(), message().contains("When: " + day.format(new Date(inThreeDays))));
    }

    @Test
    public void yesAcceptedByTheServerBringsTheAppAndClosesTheAlert() throws Exception {
        OpenAlert alert = openAlert("301", System.currentTimeMillis());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(HopinService.verifyingOrderText, ShadowToast.getTextOfLatestToast());
        JSONObject reply = received("OrderRequestReply");
        assertEquals("accepted", reply.getString("reply"));
        assertEquals("c301", reply.getString("cust_id"));

        // After the server accepts, isRunning blocks reconnects while the app takes over, and the
        // socket is dropped.
        await(() -> HopinService.isRunning && !HopinService.isConnected);
        assertEquals(HopinService.appStartingText, text(notification()));
        assertEquals(HopIN.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // 1.5 seconds of main-looper time passes before the alert is expected to finish itself.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        await(alert::isFinishing);
    }

    @Test
    public void yesWithoutTheServersAckEndsNotConfirmed() throws Exception {
        server.answerOrderReplies = false;
        OpenAlert alert = openAlert("401", System.currentTimeMillis());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("accepted", received("OrderRequestReply").getString("reply"));
        // 61 seconds outlast the client's wait for the server's answer, so it gives up with the
        // not-confirmed toast and closes the alert.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(HopinService.orderNotConfirmedText, ShadowToast.getTextOfLatestToast());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void noRejectsWithButtonAndReleasesTheWakeLock() throws Exception {
        OpenAlert alert = openAlert("501", System.currentTimeMillis());
        // The alert holds a wake lock while it waits for an answer; closing it through the no
        // button releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        click(AlertDialog.BUTTON_POSITIVE);
        JSONObject reply = received("OrderRequestReply");
        assertEquals("rejected", reply.getString("reply"));
        assertEquals("button", reply.getString("comment"));
        assertEquals("o501", reply.getString("order_id"));
        assertTrue(alert.isFinishing());
        assertFalse(OpenAlert.isOpen);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void noAnswerInTwelveSecondsRejectsWithTimeIsUp() throws Exception {
        OpenAlert alert = openAlert("601", System.currentTimeMillis());
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        JSONObject reply = received("OrderRequestReply");
        assertEquals("rejected", reply.getString("reply"));
        assertEquals("timeisup", reply.getString("comment"));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void serverRefusingAnAcceptedOrderShowsItsTextAndClosesTheAlert() throws Exception {
        server.answerOrderReplies = false;
        // Runs twice: once with a replytext the notification must show, and once without one,
        // where orderNotConfirmedText is shown instead.
        for (String replytext : new String[] {"Taken by another driver", null}) {
            HopinService.startTime = 0;
            OpenAlert alert = openAlert("70" + (replytext == null ? 1 : 2), System.currentTimeMillis());
            click(AlertDialog.BUTTON_NEGATIVE);
            String id = received("OrderRequestReply").getString("id");
            // putOpt leaves replytext out entirely when it is null, which exercises the fallback
            // text.
            server.broadcast(new JSONObject().put("comname", "ackOrderRequestReply").put("id", id)
                    .put("ackrep", "OrderRequestReplyrejectedOK").putOpt("replytext", replytext).toString());
            await(() -> !OpenAlert.waitingForResponse);
            assertEquals(replytext == null ? HopinService.orderNotConfirmedText : replytext, text(notification()));
            assertEquals("", HopinService.pendingCustomerId);
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            await(alert::isFinishing);
        }
    }
}
