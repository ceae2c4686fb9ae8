// Stand-in for dreamEPG's companion app on an Android TV (a device's app, which these machines lack), for tests only:
// an HTTP server on 127.0.0.1 at the app's remote port that answers /available with OK and /setup with TRUE, takes the
// app's form posts (setup data, PLAY_SVC, PLAY_MOVIE, player actions), answers them OK and keeps what it received.
package androidtv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CompanionStandIn implements Closeable {

    private final HttpServer server;
    /** The requests received, as "GET /available" or "POST /". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The parameters of each form post received, in order. */
    public final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();

    private CompanionStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Starts the companion on the port the app calls it at (EpgController.getRemotePort). */
    public static CompanionStandIn start(int port) throws IOException {
        return new CompanionStandIn(port);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer = "/available".equals(path) ? "OK" : "/setup".equals(path) ? "TRUE" : null;
        Map<String, String> form = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            form = new LinkedHashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            answer = "OK";
        }
        byte[] body = (answer != null ? answer : "").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        // kept once answered, so that a test that sees it can stop the stand-in
        requests.add(exchange.getRequestMethod() + " " + path);
        if (form != null) {
            posts.add(form);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
