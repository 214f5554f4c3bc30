// Stands in for the Google Drive v3 server: a small working HTTP server on 127.0.0.1 (an ephemeral port)
// that keeps its files in a folder (content named by id, metadata in index.json) and answers the requests
// that the Drive client sends for GoogleDriveService: list by parent, create a folder, multipart upload
// (create, or update by id), download (alt=media). Requests need a bearer Authorization header.
package stubs.drive;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Runs a local HTTP server that answers the Drive v3 calls the client makes, keeping each file's
 * content under its id and rewriting index.json after every save. Unlike Drive, it accepts any
 * bearer token without checking it, ignores the fields parameter and returns every stored field,
 * and returns each list in one response with no page token.
 */
public class DriveServer {
    private static final Gson GSON = new Gson();
    private static final String FILES = "/drive/v3/files", UPLOAD = "/upload/drive/v3/files";
    private static HttpServer sServer;
    private static File sDir;
    private static Map<String, Meta> sIndex;
    private static int sPort;

    static class Meta {
        String id, name, mimeType, description, modifiedTime;
        List<String> parents;
    }

    /** Serves the files kept in dir; returns the root URL for the Drive client. A restart keeps the address. */
    public static synchronized String start(File dir) throws IOException {
        sDir = dir;
        dir.mkdirs();
        File index = new File(dir, "index.json");
        sIndex = index.exists()
                ? GSON.fromJson(Files.readString(index.toPath()), new TypeToken<LinkedHashMap<String, Meta>>() { }.getType())
                : new LinkedHashMap<>();
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), sPort), 0);
        sServer.createContext("/", DriveServer::handle);
        sServer.start();
        sPort = sServer.getAddress().getPort();
        return "http://127.0.0.1:" + sPort + "/";
    }

    /** Not synchronized: the server's stop waits for a request in hand, and that request needs the lock. */
    public static void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceFirst("^/download/", "/"); // media GETs may use either
            Map<String, String> query = new LinkedHashMap<>();
            String rawQuery = ex.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                error(ex, 401, "Login required");
            } else if (method.equals("GET") && path.equals(FILES)) {
                // Only the parent clause of q is read, so terms such as trashed or name are
                // ignored, unlike Drive, which applies the whole query; with no parent clause this
                // lists the children of root, whereas Drive lists all files.
                Matcher m = Pattern.compile("'([^']*)' in parents").matcher(query.getOrDefault("q", ""));
                String parent = m.find() ? m.group(1) : "root";
                List<Meta> files = new ArrayList<>();
                for (Meta meta : sIndex.values()) {
                    if (meta.parents.contains(parent)) {
                        files.add(meta);
                    }
                }
                send(ex, 200, "application/json", GSON.toJson(Collections.singletonMap("files", files)).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.equals(FILES)) {
                save(ex, GSON.fromJson(new String(body(ex), StandardCharsets.UTF_8), Meta.class), null);
            } else if (method.equals("POST") && path.equals(UPLOAD)) {
                multipart(ex, new Meta());
            } else if (method.equals("PATCH") && path.startsWith(UPLOAD + "/") && sIndex.containsKey(path.substring(UPLOAD.length() + 1))) {
                multipart(ex, sIndex.get(path.substring(UPLOAD.length() + 1)));
            } else if (method.equals("GET") && path.startsWith(FILES + "/") && "media".equals(query.get("alt"))
                    && sIndex.containsKey(path.substring(FILES.length() + 1))) {
                Meta meta = sIndex.get(path.substring(FILES.length() + 1));
                send(ex, 200, meta.mimeType, Files.readAllBytes(new File(sDir, meta.id).toPath()));
            } else {
                error(ex, 404, "Not found: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            error(ex, 400, String.valueOf(e));
        }
    }

    /** A multipart/related body: JSON metadata, then the content. */
    private static void multipart(HttpExchange ex, Meta meta) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(body(ex), StandardCharsets.ISO_8859_1);
        String[] parts = body.split(Pattern.quote(boundary));
        Meta update = GSON.fromJson(new String(content(parts[1]).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), Meta.class);
        meta.name = update.name != null ? update.name : meta.name;
        meta.mimeType = update.mimeType != null ? update.mimeType : meta.mimeType;
        meta.description = update.description != null ? update.description : meta.description;
        meta.parents = meta.parents != null ? meta.parents : update.parents;
        save(ex, meta, content(parts[2]).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The client gzips request bodies. */
    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        return ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in).readAllBytes();
    }

    private static String content(String part) {
        return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2);
    }

    private static void save(HttpExchange ex, Meta meta, byte[] content) throws IOException {
        meta.id = meta.id != null ? meta.id : UUID.randomUUID().toString();
        meta.parents = meta.parents != null ? meta.parents : Collections.singletonList("root");
        meta.modifiedTime = Instant.ofEpochMilli(System.currentTimeMillis()).toString();
        if (content != null) {
            Files.write(new File(sDir, meta.id).toPath(), content);
        }
        sIndex.put(meta.id, meta);
        Files.writeString(new File(sDir, "index.json").toPath(), GSON.toJson(sIndex));
        send(ex, 200, "application/json", GSON.toJson(meta).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        send(ex, code, "application/json", GSON.toJson(Collections.singletonMap("error", error)).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
