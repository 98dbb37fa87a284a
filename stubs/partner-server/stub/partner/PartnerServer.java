// Stand-in for the partner API server, which can't be had here: a small in-memory replacement used
// by the tests and the README's run command.
// This file: the HTTP side (JDK HttpServer on 127.0.0.1, query and cookie plumbing, the customers'
// pictures) and the entry points start/stop/main. PartnerApi.java holds the state and endpoints.
package stub.partner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The partner API stand-in. {@link #start(int)} loads a fresh state from the seed file
 * (system property {@code partner.seed}, else {@code stubs/partner-server/seed.json} relative to
 * the working directory) and serves it on 127.0.0.1; {@link #stop()} frees the port at once.
 * All state lives in the instance, so several starts and stops in one JVM do not share anything.
 */
public final class PartnerServer {

    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer http;
    private final ExecutorService pool;
    private final PartnerApi api;
    private final Map<String, byte[]> images;
    private final int port;

    private PartnerServer(HttpServer http, ExecutorService pool, PartnerApi api, Map<String, byte[]> images, int port) {
        this.http = http;
        this.pool = pool;
        this.api = api;
        this.images = images;
        this.port = port;
    }

    /** Loads a fresh state from the seed file and starts serving on 127.0.0.1:port. */
    public static PartnerServer start(int port) throws IOException {
        Path seedPath = seedPath();
        if (!Files.isRegularFile(seedPath)) {
            throw new IOException("No seed file at " + seedPath.toAbsolutePath()
                    + " (run from the project root or set -Dpartner.seed=<path>)");
        }
        JsonObject seed;
        try {
            seed = JsonParser.parseString(new String(Files.readAllBytes(seedPath), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Bad seed file " + seedPath.toAbsolutePath() + ": " + e.getMessage(), e);
        }
        PartnerApi api = new PartnerApi(seed);
        Map<String, byte[]> images = drawImages(api.customers());
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "partner-stub-" + port);
            t.setDaemon(true);
            return t;
        });
        PartnerServer server = new PartnerServer(http, pool, api, images, port);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    /** Stops at once and frees the port. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Port = args[0] if given, else 8089; prints where it listens and keeps running. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8089;
        try {
            start(port);
        } catch (IOException e) {
            System.err.println("Partner API stand-in could not start on 127.0.0.1:" + port + ": " + e);
            return;
        }
        System.out.println("Partner API stand-in listening on http://127.0.0.1:" + port
                + " (seed " + seedPath().toAbsolutePath() + ")");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private static Path seedPath() {
        return Paths.get(System.getProperty("partner.seed", "stubs/partner-server/seed.json"));
    }

    // ---- HTTP -----------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("GET") && path.startsWith("/images/")) {
                byte[] png = images.get(path.substring("/images/".length()).replaceFirst("\\.png$", ""));
                if (png != null) {
                    send(ex, 200, png, "image/png");
                    return;
                }
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String baseUrl = "http://" + (host == null || host.trim().isEmpty() ? "127.0.0.1:" + port : host.trim());
            PartnerApi.Reply reply = api.handle(method, path, query(ex.getRequestURI().getRawQuery()), body,
                    ex.getRequestHeaders().get("Cookie"), baseUrl);
            if (reply.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", reply.setCookie);
            send(ex, reply.status, reply.body.toString().getBytes(StandardCharsets.UTF_8), JSON);
        } catch (Throwable t) {
            try {
                send(ex, 500, PartnerApi.error(500, "Internal error: " + t).body.toString()
                        .getBytes(StandardCharsets.UTF_8), JSON);
            } catch (IOException | RuntimeException ignored) {
                // the reply was already under way
            }
        } finally {
            ex.close();
        }
    }

    /** Every reply closes its connection, so no client reuses a socket of a stopped instance. */
    private static void send(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Decoded query parameters in their order; a name may repeat ("filters[order_status][]"). */
    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            q.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    // ---- pictures -------------------------------------------------------------------------

    /** A 96x96 solid-colour PNG per customer picture (image_id), in the customer's image_color. */
    private static Map<String, byte[]> drawImages(JsonArray customers) throws IOException {
        Map<String, byte[]> out = new HashMap<>();
        for (JsonElement e : customers) {
            JsonObject c = e.getAsJsonObject();
            if (!c.has("image_id") || c.get("image_id").getAsLong() <= 0) continue;
            int rgb = Integer.decode(c.get("image_color").getAsString().trim());
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 96; y++) {
                for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bytes);
            out.put(String.valueOf(c.get("image_id").getAsLong()), bytes.toByteArray());
        }
        return Collections.unmodifiableMap(out);
    }
}
