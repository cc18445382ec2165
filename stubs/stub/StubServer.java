/*
 * Stand-in for the servers the app talks to and that can't be had here, on loopback at the port
 * that the app's settings name:
 * - the game's update server, /update/: "version" is the latest version, "<version>.zip" its
 *   resources, both files of one folder;
 * - the union server, /union/: "login" answers a uid and a token to a request with a certificate
 *   header and refuses one without; "order" answers an order id to an order with a token it gave
 *   and none without, and its orders stay unpaid; "log" takes log lines.
 * It keeps the orders and log lines it was sent, so that a host can show them.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StubServer {
    public static final int PORT = 18080;

    /** Each order sent, as its JSON; a made order carries its oid and paid = false. */
    public static final List<JSONObject> orders = new CopyOnWriteArrayList<>();
    public static final List<String> logs = new CopyOnWriteArrayList<>();

    private static final Map<String, String> uidsByCertificate = new ConcurrentHashMap<>();
    private static final Map<String, String> uidsByToken = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Serves updates from updateDir, as a new server with no orders, logs or sign-ins. */
    public static synchronized void start(File updateDir) throws IOException {
        stop();
        orders.clear();
        logs.clear();
        uidsByToken.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/update/", exchange -> {
            File file = new File(updateDir, exchange.getRequestURI().getPath().substring("/update/".length()));
            if (file.isFile()) {
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/union/login", exchange -> {
            String certificate = exchange.getRequestHeaders().getFirst("certificate");
            if (certificate == null || certificate.isEmpty()) {
                answer(exchange, 403, json("message", "certificate required"));
                return;
            }
            String uid = uidsByCertificate.computeIfAbsent(certificate, c -> String.valueOf(10001 + uidsByCertificate.size()));
            String token = UUID.randomUUID().toString();
            uidsByToken.put(token, uid);
            answer(exchange, 200, json("uid", uid, "token", token));
        });
        server.createContext("/union/order", exchange -> {
            try {
                JSONObject order = new JSONObject(body(exchange));
                orders.add(order);
                if (!uidsByToken.containsKey(order.optString("token"))) {
                    answer(exchange, 200, json("message", "not signed in"));
                    return;
                }
                String oid = "O" + orders.size();
                order.put("oid", oid).put("paid", false);
                answer(exchange, 200, json("oid", oid));
            } catch (Exception e) {
                answer(exchange, 400, json("message", String.valueOf(e.getMessage())));
            }
        });
        server.createContext("/union/log", exchange -> {
            logs.add(body(exchange));
            answer(exchange, 200, json());
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static byte[] json(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
