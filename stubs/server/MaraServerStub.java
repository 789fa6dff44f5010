/*
 * Stand-in for the authentication (licence) and record-upload server behind MARA_BASE_URL, which
 * can't be reached here: a small HTTP server on loopback. Authentication always refuses, but issues
 * a token and asks for records; uploads with a known token are checked and kept.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MaraServerStub {

    public static final class Record {
        public final String userId;
        public final String bundleId;
        public final String text;

        Record(String userId, String bundleId, String text) {
            this.userId = userId;
            this.bundleId = bundleId;
            this.text = text;
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** Records received, in order. */
    public final List<Record> records = new CopyOnWriteArrayList<>();
    /** Tokens issued to a package and user. */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer http;

    public MaraServerStub() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/authentication", this::authenticate);
        http.createContext("/records", this::receive);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void authenticate(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String bundle = query.get("bundle");
        String key = query.get("key");
        String user = query.get("user");
        if (bundle == null || bundle.isEmpty() || key == null || key.isEmpty() || user == null || user.isEmpty()) {
            reply(exchange, 400, "bundle, key and user are required");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        reply(exchange, 200, "{\"authentication_result\":\"refused\",\"need_upload_record\":1,"
                + "\"record_upload_url\":\"" + baseUrl() + "/records\",\"user_token\":\"" + token + "\"}");
    }

    private void receive(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-Maratrack-Authentication");
        if (token == null || !tokens.contains(token)) {
            reply(exchange, 401, "unknown token");
            return;
        }
        Matcher boundary = Pattern.compile("boundary=(\\S+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!"POST".equals(exchange.getRequestMethod()) || !boundary.find()) {
            reply(exchange, 400, "multipart POST expected");
            return;
        }
        // ISO-8859-1 keeps one char per byte, so the parts can be cut as text and decoded after.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find() && part.endsWith("\r\n")) {
                String content = part.substring(headersEnd + 4, part.length() - 2);
                parts.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (!parts.keySet().containsAll(List.of("userid", "bundleid", "file"))) {
            reply(exchange, 400, "parts userid, bundleid and file are required");
            return;
        }
        Record record = new Record(parts.get("userid"), parts.get("bundleid"), parts.get("file"));
        records.add(record);
        System.out.println("server stub: record from " + record.bundleId + "/" + record.userId
                + ", " + record.text.length() + " chars");
        reply(exchange, 200, "ok");
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 && text.startsWith("{")
                ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
