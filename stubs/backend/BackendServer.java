// Stand-in for the app's backend: a small HTTP server on 127.0.0.1 that answers every call the app makes.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The backend the app calls at AppUtils.baseUrl: POST forms in, JSON arrays out ([0].status "yes"
 * on success). Endpoints: getwindow, personalizewindow, profile, logout, passwordreset,
 * hash2window, news, login, config, register, deviceid, suspension, ghoststarted, topheadlines,
 * homecontent, urlclick, adclick, analytics; GET /img/&lt;name&gt;.png serves a small generated
 * image for the seed's picture URLs. Data lives in memory, seeded from stubs/backend/seed.json
 * (relative to the working directory, or the file the system property backend.seed names).
 */
public final class BackendServer {

    private static volatile boolean verbose;

    private final HttpServer server;
    private final ExecutorService executor;
    private final BackendData data;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final List<Map.Entry<String, Map<String, String>>> calls = new CopyOnWriteArrayList<>();

    private BackendServer(HttpServer server, ExecutorService executor, String seedText) throws IOException {
        this.server = server;
        this.executor = executor;
        try {
            this.data = new BackendData(seedText, baseUrl());
        } catch (Exception e) {
            throw new IOException("bad seed data: " + e.getMessage(), e);
        }
    }

    /** Starts the server on 127.0.0.1 at the given port (0: any free port). */
    public static BackendServer start(int port) throws IOException {
        Path seed = Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json"));
        String seedText = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        BackendServer backend = new BackendServer(http, executor, seedText);
        http.createContext("/", backend::serve);
        http.setExecutor(executor);
        http.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;/": the app joins endpoint names straight onto it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The body of the last mail the backend sent to an address (passcode, PIN), or null. */
    public String lastMailTo(String address) {
        return data.lastMailTo(address);
    }

    /** How many Ghost Mode starts a device has reported (ghoststarted). */
    public int ghostStarts(String device) {
        return data.ghostStarts(device);
    }

    /** The form fields of every call made to an endpoint so far, oldest first. */
    public List<Map<String, String>> calls(String endpoint) {
        List<Map<String, String>> forms = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> call : calls) {
            if (call.getKey().equals(endpoint)) {
                forms.add(call.getValue());
            }
        }
        return forms;
    }

    static void log(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/") && path.endsWith(".png") && path.length() > 9) {
                String name = path.substring(5, path.length() - 4);
                send(exchange, 200, "image/png", images.computeIfAbsent(name, BackendServer::png));
                return;
            }
            String endpoint = path.substring(1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = form(new String(body, StandardCharsets.UTF_8));
            calls.add(new AbstractMap.SimpleEntry<>(endpoint, params));
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().isEmpty() ? "" : h.getValue().get(0));
            }
            JSONObject result = data.handle(endpoint, params, headers);
            int code = 200;
            if (result == null) {
                code = 404;
                result = new JSONObject().put("status", "no").put("message", "Unknown endpoint");
            }
            String reply = new JSONArray().put(result).toString();
            log(exchange.getRequestMethod() + " " + path + " " + params + " -> " + code + " " + reply);
            send(exchange, code, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log("error: " + e);
            String reply = "[{\"status\":\"no\",\"message\":\"Server error\"}]";
            send(exchange, 500, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Decodes an application/x-www-form-urlencoded body. */
    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** A 160x100 PNG in a colour taken from the name, with a lighter diagonal band. */
    private static byte[] png(String name) {
        int width = 160, height = 100;
        int hash = name.hashCode();
        int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < height; y++) {
                    z.write(0);
                    for (int x = 0; x < width; x++) {
                        boolean band = Math.abs(x - y * width / height) < 20;
                        z.write(band ? (r + 255) / 2 : r);
                        z.write(band ? (g + 255) / 2 : g);
                        z.write(band ? (b + 255) / 2 : b);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                    .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        out.write(ByteBuffer.allocate(4).putInt(content.length).array());
        out.write(typeBytes);
        out.write(content);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Runs the server alone: java backend.BackendServer [port] (default 8099). */
    public static void main(String[] args) throws Exception {
        verbose = true;
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("Backend stand-in at " + backend.baseUrl());
        Thread.currentThread().join();
    }
}
