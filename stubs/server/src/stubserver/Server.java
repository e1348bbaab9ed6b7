package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for every server the app calls: the channel API, the ad server, the stats hosts, the
 * live chat server and the image hosts. The app reaches it through the JVM's HTTP proxy setting
 * (useAsProxy), so each request names its real host; the request goes to the handler registered
 * for the longest "host" or "host/path" prefix of its address, which works over the data files in
 * stubs/server/data. Every request is recorded
 * as a hit; a host with no handler (the stats hosts) only records it. static.example serves the
 * files of data/static.
 *
 * Run alone: java -cp target/test-classes stubserver.Server [port]
 */
public class Server {

    /** Answers the requests for one host, or for the addresses under one host and path prefix. */
    public interface Host {
        void handle(Server server, HttpExchange exchange, String path, Map<String, String> query) throws IOException;
    }

    private final HttpServer http;
    private final Map<String, Host> hosts = new HashMap<>();
    private final List<String> hits = new ArrayList<>();
    private final Map<String, Object> loaded = new HashMap<>();
    public final File dataDir = new File(System.getProperty("stubserver.data", "stubs/server/data"));

    private Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        hosts.put("api.example", new ChannelApi());
        hosts.put("api.example/v1/devices", new Devices());
        hosts.put("ng.virgul.com", new AdServer());
        hosts.put("ads.example", new AdServer());
        hosts.put("chat.example", new ChatServer());
        hosts.put("static.example", new Host() {
            @Override
            public void handle(Server server, HttpExchange exchange, String path, Map<String, String> query) throws IOException {
                File file = new File(new File(dataDir, "static"), path);
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", "not found");
                } else {
                    send(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
                }
            }
        });
    }

    /** Starts the server on the given port, 0 for a free one. */
    public static Server start(int port) throws IOException {
        Server server = new Server(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on port " + server.port() + "; point the app's http.proxyHost/http.proxyPort at it.");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Sends this JVM's HTTP traffic (OkHttp, Volley, Picasso) to this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** Every request so far, as http://host/path?query, oldest first. */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /** The hits whose address starts with the given prefix. */
    public List<String> hits(String prefix) {
        List<String> found = new ArrayList<>();
        for (String hit : hits()) {
            if (hit.startsWith(prefix)) found.add(hit);
        }
        return found;
    }

    /** The parsed contents of a data file; loaded once, so handlers may change what it holds. */
    public synchronized Object data(String name) throws IOException {
        if (!loaded.containsKey(name)) {
            byte[] bytes = Files.readAllBytes(new File(dataDir, name).toPath());
            loaded.put(name, Json.parse(new String(bytes, StandardCharsets.UTF_8)));
        }
        return loaded.get(name);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
                if (host == null) host = "";
                if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
            }
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            String rawQuery = uri.getRawQuery();
            synchronized (hits) {
                hits.add("http://" + host + path + (rawQuery == null ? "" : "?" + rawQuery));
            }
            Host handler = null;
            String key = null;
            for (Map.Entry<String, Host> e : hosts.entrySet()) {
                String prefix = e.getKey();
                if ((host + path).startsWith(prefix) && (prefix.contains("/") || prefix.equals(host))
                        && (key == null || prefix.length() > key.length())) {
                    key = prefix;
                    handler = e.getValue();
                }
            }
            if (handler == null) {
                send(exchange, 200, "text/plain", "OK");
            } else {
                handler.handle(this, exchange, URLDecoder.decode(path, "UTF-8"), query(rawQuery));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Decodes a query string; a name given twice keeps its last value. */
    public static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    /** The request's body as text (for POST requests). */
    public static String body(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = exchange.getRequestBody().read(buffer)) > 0) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType == null ? "application/octet-stream" : contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void json(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json", Json.write(value));
    }
}
