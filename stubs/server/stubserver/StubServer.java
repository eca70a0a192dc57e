// Stand-in for the platform services the SDK calls (OAuth token endpoint, device registration, content
// authorization, bookmarks, favourites, stream concurrency, heartbeat, media, DRM licence, ad tag,
// Conviva gateway), which can't be reached here; used for local runs and tests. One HTTP server on
// 127.0.0.1, state kept in memory.
package stubserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Routes are matched on the end of the path, so any base URL on this server works (e.g.
 * http://127.0.0.1:PORT or http://127.0.0.1:PORT/api). Configuration: system properties or
 * main arguments key=value (keys below, "stub." prefix optional on the command line):
 * stub.clients (id:secret,...; default qp-client:qp-secret), stub.tokenTtl (s, 3600),
 * stub.deviceTtl (s, 86400), stub.media (media-1,media-2), stub.heartbeatMedia (media-2),
 * stub.heartbeatFreqMs (30000), stub.heartbeatTtl (s, 300), stub.streamLimit (1),
 * stub.streamTtl (s, 120), stub.blackout (id:ALLOW|DENY|ALLOW_WITH_UPGRADE,...; none),
 * stub.country (PH), stub.mediaDir (stubs/server/media), stub.mediaDelayMs (0; before each media file),
 * stub.tlsKeyStore (stubs/server/tls/stub.p12, a system property: see tlsContext).
 * Failures use the platform envelope: header.code = HTTP status, errors [{code, description}]
 * with the internal codes below.
 */
public class StubServer {
    static final int E_BAD_REQUEST = 40000000, E_TOKEN = 40100000, E_DENIED = 40300000;
    static final int E_LIMIT = 40010103, E_NOT_FOUND = 40010203; // as the stream concurrency errors
    static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);

    final Properties config;
    final Platform platform;
    final UserData users;
    final Media media;
    private final List<Route> routes = new ArrayList<>();
    /** Every request answered so far, in order (for tests). */
    public final List<Logged> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private HttpsServer tls;
    private ExecutorService executor;

    public StubServer() {
        this(System.getProperties());
    }

    public StubServer(Properties config) {
        this.config = config;
        platform = new Platform(this);
        users = new UserData(this);
        media = new Media(this);
        route("POST", "oauth2/token", platform::token);
        route("POST", "device/app/register", platform::register);
        route("POST", "media/content/authorize", platform::authorize);
        route("POST", "media/license/refresh", platform::refreshLicense);
        route("POST", "platform/access/token", platform::primetimeToken);
        route("GET", "device/location/lookup", platform::geoLocation);
        route("GET", "user/(bookmark|favorite)/lookup/([^/]+)", users::lookup);
        route("GET", "user/(bookmark|favorite)/list", users::list);
        route("GET", "user/(bookmark|favorite)/count", users::count);
        route("PUT", "user/(bookmark|favorite)/create", users::create);
        route("DELETE", "user/(bookmark|favorite)/delete/([^/]+)", users::delete);
        route("PUT", "user/stream/create", users::createStream);
        route("DELETE", "user/stream/delete/([^/]+)", users::deleteStream);
        route("POST", "user/heartbeat/update", users::heartbeat);
        route("GET", "media/([^/]+)/(\\w[\\w.-]*)", media::stream);
        route("POST", "drm/license", media::license);
        route("GET", "ads/vmap.xml", media::vmap);
        route("GET", "ads/ad.mp4", media::ad);
        route("POST", "(conviva(/.*)?|0/wsg)", media::conviva);
    }

    /**
     * Starts on 127.0.0.1, HTTP on port and the same routes over HTTPS on port + 1 (the Conviva SDK
     * posts over HTTPS only); port 0 picks free ports (see {@link #baseUrl()}, {@link #httpsBaseUrl()}).
     */
    public synchronized StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor = Executors.newCachedThreadPool());
        server.start();
        tls = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port == 0 ? 0 : port + 1), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        tls.createContext("/", this::handle);
        tls.setExecutor(executor);
        tls.start();
        return this;
    }

    public synchronized void stop() {
        server.stop(0);
        tls.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The Conviva heartbeats received so far (JSON objects), oldest first. */
    public List<Map<String, Object>> convivaHeartbeats() {
        return media.heartbeats;
    }

    public String httpsBaseUrl() {
        return "https://127.0.0.1:" + tls.getAddress().getPort();
    }

    /**
     * The stub's self-signed certificate for 127.0.0.1 (stub.tlsKeyStore, made by tls/make.sh) as key
     * and as trust: the server serves HTTPS with it, and a client in the same JVM trusts the server
     * with it, e.g. HttpsURLConnection.setDefaultSSLSocketFactory(tlsContext().getSocketFactory()).
     */
    public static SSLContext tlsContext() throws IOException {
        char[] password = "stub-tls".toCharArray();
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stub.tlsKeyStore", "stubs/server/tls/stub.p12")))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Sets (or with null clears) the blackout action answered for a media id. */
    public void setBlackout(String mediaId, String action) {
        synchronized (this) {
            users.setBlackout(mediaId, action);
        }
    }

    public static void main(String[] args) throws IOException {
        Properties config = new Properties();
        config.putAll(System.getProperties());
        for (String arg : Arrays.asList(args).subList(Math.min(1, args.length), args.length)) {
            String[] kv = arg.split("=", 2);
            config.setProperty(kv[0].startsWith("stub.") ? kv[0] : "stub." + kv[0], kv.length > 1 ? kv[1] : "");
        }
        StubServer stub = new StubServer(config).start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server listening on 127.0.0.1:" + stub.port() + " (HTTPS " + stub.httpsBaseUrl() + ")");
    }

    // ---- configuration ----

    String conf(String key, String def) {
        return config.getProperty("stub." + key, def);
    }

    long num(String key, long def) {
        return Long.parseLong(conf(key, String.valueOf(def)));
    }

    List<String> list(String key, String def) {
        String value = conf(key, def).trim();
        return value.isEmpty() ? List.of() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    // ---- dispatcher ----

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(".*/" + path), handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        Reply reply = null;
        String body = "";
        try {
            byte[] data = exchange.getRequestBody().readAllBytes();
            body = new String(data, StandardCharsets.UTF_8);
            for (Route route : routes) {
                Matcher match = route.pattern.matcher(path);
                if (route.method.equals(method) && match.matches()) {
                    Request request = new Request(match, query(exchange.getRequestURI().getRawQuery()),
                            exchange.getRequestHeaders(), body, data, baseUrl());
                    synchronized (this) {
                        reply = route.handler.handle(request);
                    }
                    break;
                }
            }
            if (reply == null) throw new Failure(404, E_NOT_FOUND, "No route for " + method + " " + path);
        } catch (Failure f) {
            reply = new Reply(f.status, envelope(f.status, f.getMessage(), List.of(Map.of("code", f.code, "description", f.getMessage())), null));
        } catch (RuntimeException e) {
            reply = new Reply(500, envelope(500, "Internal error", List.of(Map.of("code", 50000000, "description", String.valueOf(e))), null));
        }
        Raw raw = reply.body instanceof Raw r ? r : null;
        byte[] out = raw != null ? raw.data : JSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", raw != null ? raw.type : "application/json; charset=utf-8");
        if (raw != null && raw.type.matches("video/.*|audio/.*")) exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (raw != null && raw.range != null) exchange.getResponseHeaders().set("Content-Range", raw.range);
        requests.add(new Logged(method, path, query(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders(), body, reply.status));
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
        System.out.println(method + " " + path + " -> " + reply.status);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static Map<String, Object> envelope(int code, String message, List<?> errors, Object data) {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("source", "stub-server");
        header.put("code", code);
        header.put("message", message);
        header.put("system_time", System.currentTimeMillis());
        header.put("errors", errors);
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("header", header);
        envelope.put("data", data);
        return envelope;
    }

    /** Success envelope; null data gives the no-data envelope. */
    static Reply ok(Object data) {
        return new Reply(200, envelope(0, "OK", List.of(), data));
    }

    interface Handler {
        Reply handle(Request request);
    }

    record Route(String method, Pattern pattern, Handler handler) {}

    public record Logged(String method, String path, Map<String, String> query, Headers headers, String body, int status) {}

    record Reply(int status, Object body) {}

    /** A non-JSON reply body; range is the Content-Range of a partial one. */
    record Raw(String type, byte[] data, String range) {}

    /** Thrown by handlers; answered as an error envelope. */
    static final class Failure extends RuntimeException {
        final int status, code;

        Failure(int status, int code, String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    record Request(Matcher match, Map<String, String> query, Headers headers, String body, byte[] data, String serverUrl) {
        String header(String name) {
            return headers.getFirst(name);
        }

        /** Base URL for links to this server, as the client addressed it. */
        String base() {
            String host = header("Host");
            return host == null ? serverUrl : "http://" + host;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            try {
                Object value = body.isBlank() ? Map.of() : JSON.fromJson(body);
                if (value instanceof Map) return (Map<String, Object>) value;
            } catch (IOException | RuntimeException ignored) {
                // answered below
            }
            throw new Failure(400, E_BAD_REQUEST, "Body is not a JSON object");
        }

        /** A required non-empty string field of a JSON body. */
        static String str(Map<String, Object> body, String key) {
            if (body.get(key) instanceof String s && !s.isEmpty()) return s;
            throw new Failure(400, E_BAD_REQUEST, "Missing " + key);
        }
    }
}
