// Stand-in helper for the replacement servers (CompanyServer, DesktopServer): replies, files
// with ETags, queries and cookies, on the JDK's HTTP server.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

abstract class ServerBase {

    /** A reply: status, headers and body, sent over HTTP or over the serial framing. */
    static final class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body != null ? body : new byte[0];
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        Reply(int status, String text) {
            this(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    protected final File root;

    protected HttpServer server;

    ServerBase(File root) {
        this.root = root.getAbsoluteFile();
    }

    /** One request over HTTP. */
    abstract Reply handle(HttpExchange exchange) throws IOException;

    /** Answers every request on server with handle, starts it and returns its port. */
    int serve(HttpServer server) {
        this.server = server;
        server.createContext("/", exchange -> {
            try {
                send(exchange, handle(exchange));
            } catch (Exception e) {
                send(exchange, new Reply(500, String.valueOf(e.getMessage())));
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** A file under folder, with its ETag, or 304 when it matches ifNoneMatch, or 404. */
    static Reply file(File folder, String path, String ifNoneMatch) throws IOException {
        Path base = folder.toPath().toAbsolutePath().normalize();
        Path file = base.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            return new Reply(404, "Not found: " + path);
        }
        byte[] data = Files.readAllBytes(file);
        String eTag = "\"" + sha256(data).substring(0, 16) + "\"";
        if (eTag.equals(ifNoneMatch)) {
            return new Reply(304, null, null).header("ETag", eTag);
        }
        String name = file.getFileName().toString();
        String type = Files.probeContentType(file);
        if (type == null) {
            type = name.endsWith(".xml") ? "application/xml" : "application/octet-stream";
        }
        return new Reply(200, type, data).header("ETag", eTag);
    }

    /**
     * The listing of GET /api/items: {"projects": [{"id", "name", "date", "size", "prototypes": [prototype]}],
     * "prototypes": [every prototype], "shared": [{"name", "key", "timestamp", "passwordProtected"}]},
     * where a prototype is {"id", "name", "folder", "xml" (its path here), "date", "size"}: each of
     * folders is a project, each .xml in it a prototype at its path under base; shares are id=passcode.
     */
    Reply items(File base, File[] folders, Properties shares) {
        StringBuilder projects = new StringBuilder(), all = new StringBuilder(), shared = new StringBuilder();
        for (File folder : folders != null ? sorted(folders) : new File[0]) {
            StringBuilder children = new StringBuilder();
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
            for (File f : files != null ? sorted(files) : new File[0]) {
                String id = f.getName().substring(0, f.getName().length() - 4);
                String item = "{\"id\":" + Json.quote(id) + ",\"name\":" + Json.quote(id) + ",\"folder\":"
                        + Json.quote(folder.getName()) + ",\"xml\":" + Json.quote("/" + base.toURI().relativize(f.toURI()).getPath())
                        + ",\"date\":" + Json.quote(date(f)) + ",\"size\":" + f.length() + "}";
                children.append(children.length() > 0 ? "," : "").append(item);
                all.append(all.length() > 0 ? "," : "").append(item);
            }
            projects.append(projects.length() > 0 ? "," : "").append("{\"id\":").append(Json.quote(folder.getName()))
                    .append(",\"name\":").append(Json.quote(folder.getName())).append(",\"date\":")
                    .append(Json.quote(date(folder))).append(",\"size\":0,\"prototypes\":[").append(children).append("]}");
        }
        for (String id : new java.util.TreeSet<>(shares.stringPropertyNames())) {
            shared.append(shared.length() > 0 ? "," : "").append("{\"name\":").append(Json.quote(id)).append(",\"key\":")
                    .append(Json.quote(id)).append(",\"timestamp\":").append(new File(root, "share/" + id).lastModified())
                    .append(",\"passwordProtected\":").append(!shares.getProperty(id).isEmpty()).append("}");
        }
        String body = "{\"projects\":[" + projects + "],\"prototypes\":[" + all + "],\"shared\":[" + shared + "]}";
        return new Reply(200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static File[] sorted(File[] files) {
        java.util.Arrays.sort(files);
        return files;
    }

    /** A file's time as the listing writes dates: ISO 8601 in UTC with milliseconds. */
    private static String date(File f) {
        return java.time.Instant.ofEpochMilli(f.lastModified() / 1000 * 1000).toString().replace("Z", ".000Z");
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes "a=1&b=2" (a query or a form body). */
    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** The value of the named cookie in a Cookie header, or null. */
    static String cookie(String header, String name) {
        if (header != null) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    static byte[] read(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    static void send(HttpExchange exchange, Reply reply) throws IOException {
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        boolean empty = reply.body.length == 0;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }
}
