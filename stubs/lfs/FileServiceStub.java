/*
 * Stand-in for the file service that LfsUtils talks to (see the README), not the real service:
 * a small JDK-only server that keeps uploads in memory. Start it with a port, a project code and
 * a security key: java stubs/lfs/FileServiceStub.java 8089 demo secret
 */
package lfs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileServiceStub {

    /** How long a temporary share link lives. */
    private static final long SHARE_MILLIS = 10 * 60 * 1000;
    private static final Pattern JSON_FIELD =
            Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|null)");
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    record StoredFile(String bucket, String access, String name, byte[] data) {
    }

    record Part(String filename, byte[] data) {
    }

    record Share(String fileId, long expiresAt) {
    }

    private final String project;
    private final String key;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final Map<String, Share> shares = new ConcurrentHashMap<>();

    private FileServiceStub(String project, String key) {
        this.project = project;
        this.key = key;
    }

    /** Starts the stand-in on localhost; port 0 takes a free one. */
    public static HttpServer start(int port, String project, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new FileServiceStub(project, key)::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("File service stand-in on http://localhost:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            Map<String, Part> parts = path.startsWith("/put/") ? multipart(exchange, body) : Map.of();
            Map<String, String> fields = parts.isEmpty() ? json(body) : new HashMap<>();
            parts.forEach((name, part) -> fields.put(name, new String(part.data(), StandardCharsets.UTF_8)));
            String id = UUID.randomUUID().toString().replace("-", "");
            switch (path) {
                case "/auth/v1.0/login" -> {
                    require(project.equals(fields.get("system_code")) && key.equals(fields.get("system_pwd")),
                            "wrong system code or security key");
                    tokens.add(id);
                    send(exchange, 200, envelope(true, "ok", "token", id));
                }
                case "/put/v1.0/byte.do" -> {
                    String name = fields.get("file_name");
                    store(exchange, fields, id, parts.get("file").data(), name == null
                            ? parts.get("file").filename() : URLDecoder.decode(name, StandardCharsets.UTF_8));
                }
                case "/put/v1.0/base64.do" ->
                        store(exchange, fields, id, Base64.getDecoder().decode(fields.get("file")), null);
                case "/share/v1.0/url.do" -> {
                    find(fields);
                    shares.put(id, new Share(fields.get("file_id"), System.currentTimeMillis() + SHARE_MILLIS));
                    send(exchange, 200, envelope(true, "ok", "url", id));
                }
                case "/get/v1.0/byte.do" -> send(exchange, 200, find(fields).data());
                case "/get/v1.0/base64.do" -> send(exchange, 200, Base64.getEncoder().encode(find(fields).data()));
                default -> link(exchange, path.split("/"));
            }
        } catch (IllegalArgumentException refused) {
            send(exchange, 400, envelope(false, refused.getMessage(), null, null));
        }
    }

    private void store(HttpExchange exchange, Map<String, String> fields, String id, byte[] data, String name)
            throws IOException {
        authorize(fields);
        files.put(id, new StoredFile(fields.get("bucket_code"), fields.get("access_type"), name, data));
        send(exchange, 200, envelope(true, "ok", "file_id", id));
    }

    private StoredFile find(Map<String, String> fields) {
        authorize(fields);
        StoredFile file = files.get(String.valueOf(fields.get("file_id")));
        require(file != null && Objects.equals(file.bucket(), fields.get("bucket_code")), "no such file in this bucket");
        return file;
    }

    private void authorize(Map<String, String> fields) {
        require(project.equals(fields.get("system_code")) && tokens.contains(fields.get("token")),
                "missing or unknown token");
    }

    /** GET /public/v1.0/{byte|base64}/{project}/{bucket}/{file_id} and /share/v1.0/{byte|base64}/{link}. */
    private void link(HttpExchange exchange, String[] segments) throws IOException {
        StoredFile file = null;
        if (segments.length == 7 && segments[1].equals("public")) {
            file = files.get(segments[6]);
            require(file != null && project.equals(segments[4]) && Objects.equals(file.bucket(), segments[5])
                    && "PUBLIC".equals(file.access()), "no public file here");
        } else if (segments.length == 5 && segments[1].equals("share")) {
            Share share = shares.get(segments[4]);
            require(share != null && share.expiresAt() > System.currentTimeMillis(), "the link is unknown or expired");
            file = files.get(share.fileId());
        }
        require(file != null && segments[2].equals("v1.0"), "no such call");
        send(exchange, 200, segments[3].equals("base64") ? Base64.getEncoder().encode(file.data()) : file.data());
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    private static byte[] envelope(boolean success, String msg, String key, String value) {
        String data = key == null ? "" : "\"" + key + "\":\"" + value + "\"";
        return ("{\"successflag\":" + success + ",\"msg\":\"" + msg + "\",\"dataTable\":{" + data + "}}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A flat JSON object of plain strings and nulls, as LfsUtils sends it. */
    private static Map<String, String> json(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        Matcher field = JSON_FIELD.matcher(new String(body, StandardCharsets.UTF_8));
        while (field.find()) {
            String value = field.group(2);
            fields.put(field.group(1), value == null ? null : value.replaceAll("\\\\(.)", "$1"));
        }
        return fields;
    }

    /** multipart/form-data parts by name; bytes are kept one to one through ISO-8859-1. */
    private static Map<String, Part> multipart(HttpExchange exchange, byte[] body) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        require(type.contains("boundary="), "multipart/form-data expected");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0];
        Map<String, Part> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            String header = part.substring(0, Math.max(headerEnd, 0));
            Matcher name = PART_NAME.matcher(header);
            if (name.find()) {
                Matcher filename = PART_FILENAME.matcher(header);
                byte[] data = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : null, data));
            }
        }
        return parts;
    }
}
