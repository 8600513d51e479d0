// Stand-in for the dispatch server, which is not to be had here: it listens on loopback and speaks
// only the part of the protocol that the app's socket client and alert send. It prints what it
// gets, and sends each JSON line typed on its standard input to the connected drivers.
package dispatch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchServer extends WebSocketServer {
    private final String userName;
    private final String password;
    private final Timer writeDemands = new Timer(true);

    public DispatchServer(int port, String userName, String password) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.userName = userName;
        this.password = password;
        setReuseAddr(true);
    }

    /** Arguments: port, user name, password. */
    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(Integer.parseInt(args[0]), args[1], args[2]);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                server.broadcast(line);
            }
        }
        server.stop();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("<- " + message);
        try {
            JSONObject json = new JSONObject(message);
            String command = json.getString("comname");
            JSONObject reply = null;
            if (command.equals("imexistingtaxidriver")) {
                boolean known = userName.equals(json.optString("username")) && password.equals(json.optString("password"));
                reply = new JSONObject().put("comname", "ackimexistingtaxidriver").put("ackrep", known ? "imexistingtaxidriverOK" : "imexistingtaxidriverUNKNOWN");
            } else if (command.equals("p")) {
                reply = new JSONObject().put("comname", "ackp").put("id", json.getString("id")).put("ackrep", "pOK");
            } else if (command.equals("OrderRequestReply")) {
                reply = new JSONObject().put("comname", "ackOrderRequestReply").put("id", json.getString("id")).put("ackrep", "OrderRequestReply" + json.getString("reply") + "OK");
            }
            if (reply != null) {
                conn.send(reply.toString());
                System.out.println("-> " + reply);
            }
        } catch (JSONException e) {
            System.out.println("not understood: " + e.getMessage());
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("driver connected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("driver disconnected: " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("dispatch stand-in listening on " + getAddress());
        // Java-WebSocket 1.3.9's selector can lose a write demand that comes while it ends another
        // write, and the message waits for the next one: demand again while one waits.
        writeDemands.schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket conn : getConnections()) {
                    if (!((WebSocketImpl) conn).outQueue.isEmpty()) {
                        onWriteDemand(conn);
                    }
                }
            }
        }, 100, 100);
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        writeDemands.cancel();
        super.stop(timeout);
    }
}
