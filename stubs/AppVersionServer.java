/*
 * Stand-in for the app's backend at app.example, which can't be had here. It answers the version
 * check that MainActivity posts, POST /api/AppVersion/checkLastVersion with the JSON
 * {"appVersion": "...", "deviceType": "Android"}: {"payload": "true"} when the posted version is at
 * least the latest one it was started with, else {"payload": "false"}. A request it can't read gets
 * status 400.
 *
 * Run: java stubs/AppVersionServer.java PORT LATEST
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppVersionServer {
    private static final Pattern APP_VERSION = Pattern.compile("\"appVersion\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String latest = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/AppVersion/checkLastVersion", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher version = APP_VERSION.matcher(request);
            try {
                if (!"POST".equals(exchange.getRequestMethod()) || !version.find()) {
                    throw new IllegalArgumentException();
                }
                boolean current = compare(version.group(1), latest) >= 0;
                answer(exchange, 200, "{\"payload\": \"" + current + "\"}", request);
            } catch (IllegalArgumentException e) {
                answer(exchange, 400, "{\"error\": \"unreadable version check\"}", request);
            }
        });
        server.start();
        System.out.println("AppVersionServer on port " + port + ", latest version " + latest);
    }

    /** Compares dotted versions part by part as numbers; 1.10 is above 1.9. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static void answer(HttpExchange exchange, int status, String body, String request) throws IOException {
        System.out.println("AppVersionServer: " + request + " -> " + status + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
