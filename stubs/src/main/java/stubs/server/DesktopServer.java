// Stand-in: a small working replacement for the desktop design app the player pairs with. It
// answers as the app's code expects: pairing at POST /api/devices (a new token for the device),
// GET /api/devices/ping?access_token=<t>, the markup and assets of a folder at
// /<path>?access_token=<t>, and the player's listing GET /api/items?access_token=<t>, in which the
// folder is one project and each .xml in it a prototype (see ServerBase.items()). The same requests also come over the serial framing the app uses on
// Bluetooth (SerialCommunicationHandler, SerialMessage): serveSerial() speaks it over any stream
// pair, and startSerial() over TCP. Paired devices live in memory.
// Run: java -cp target/classes stubs.server.DesktopServer <folder> [httpPort] [serialPort]
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DesktopServer extends ServerBase {

    /** The version word that starts each serial frame. */
    static final int SERIAL_VERSION = 1;

    /** Token to the paired device's name. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private ServerSocket serialServer;

    public DesktopServer(File root) {
        super(root);
    }

    /** Starts HTTP on host:port (0 picks a free port); returns the port. */
    public int start(String host, int port) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress(host, port), 0));
    }

    /** Serves the serial framing to each TCP connection on host:port; returns the port. */
    public int startSerial(String host, int port) throws IOException {
        serialServer = new ServerSocket(port, 5, InetAddress.getByName(host));
        Thread accept = new Thread(() -> {
            while (!serialServer.isClosed()) {
                try {
                    Socket socket = serialServer.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            serveSerial(s.getInputStream(), s.getOutputStream());
                        } catch (IOException e) {
                            // the device went away
                        }
                    }).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return serialServer.getLocalPort();
    }

    public void stop() throws IOException {
        if (server != null) {
            server.stop(0);
        }
        if (serialServer != null) {
            serialServer.close();
        }
    }

    @Override
    Reply handle(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));
        return handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                headers, new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
    }

    /** One request, whichever way it came. Header names are matched without case. */
    Reply handle(String method, String path, String query, Map<String, String> headers, String body) throws IOException {
        if (path.equals("/api/devices") && method.equalsIgnoreCase("POST")) {
            Map<String, Object> json;
            try {
                json = Json.parse(body);
            } catch (RuntimeException e) {
                return new Reply(400, "Expected a JSON body");
            }
            if (!(json.get("name") instanceof String)) {
                return new Reply(400, "Expected a device name");
            }
            String token = UUID.randomUUID().toString();
            devices.put(token, (String) json.get("name"));
            System.out.println("Paired " + json.get("name"));
            Map<String, String> reply = new HashMap<>();
            reply.put("token", token);
            return new Reply(200, "application/json", Json.object(reply).getBytes(StandardCharsets.UTF_8));
        }
        String token = form(query).get("access_token");
        if (token == null || !devices.containsKey(token)) {
            return new Reply(401, "Pair this device first");
        }
        if (path.equals("/api/devices/ping")) {
            return new Reply(200, "pong");
        }
        if (!method.equalsIgnoreCase("GET")) {
            return new Reply(405, "Only GET");
        }
        if (path.equals("/api/items")) {
            return items(root, new File[] { root }, new Properties());
        }
        String ifNoneMatch = null;
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if (h.getKey().equalsIgnoreCase("If-None-Match")) {
                ifNoneMatch = h.getValue();
            }
        }
        return file(root, path, ifNoneMatch);
    }

    /**
     * The serial framing, request after request until the stream ends. Request: int version,
     * int n, n bytes of a JSON object (path, query, method, content-type, content-length, data,
     * then headers). Reply: int version, int status, int h, h bytes of a JSON object of headers,
     * int d, d bytes of body. Ints are big-endian.
     */
    public void serveSerial(InputStream input, OutputStream output) throws IOException {
        DataInputStream in = new DataInputStream(input);
        DataOutputStream out = new DataOutputStream(output);
        while (true) {
            int version;
            try {
                version = in.readInt();
            } catch (EOFException e) {
                return;
            }
            byte[] request = new byte[in.readInt()];
            in.readFully(request);
            Reply reply;
            if (version != SERIAL_VERSION) {
                reply = new Reply(400, "Unknown serial version " + version);
            } else {
                try {
                    Map<String, Object> json = Json.parse(new String(request, StandardCharsets.UTF_8));
                    Map<String, String> headers = new HashMap<>();
                    json.forEach((k, v) -> headers.put(k, String.valueOf(v)));
                    Object method = json.get("method");
                    Object data = json.get("data");
                    reply = handle(method != null ? (String) method : "GET", (String) json.get("path"),
                            (String) json.get("query"), headers, data != null ? (String) data : "");
                } catch (RuntimeException e) {
                    reply = new Reply(400, "Bad request: " + e);
                }
            }
            byte[] head = Json.object(reply.headers).getBytes(StandardCharsets.UTF_8);
            out.writeInt(SERIAL_VERSION);
            out.writeInt(reply.status);
            out.writeInt(head.length);
            out.write(head);
            out.writeInt(reply.body.length);
            out.write(reply.body);
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        DesktopServer s = new DesktopServer(new File(args.length > 0 ? args[0] : "stubs/data/desktop"));
        int port = s.start("0.0.0.0", args.length > 1 ? Integer.parseInt(args[1]) : 35500);
        System.out.println("Desktop app replacement on http://<this host>:" + port + " serving " + s.root);
        if (args.length > 2) {
            System.out.println("Serial framing on TCP port " + s.startSerial("0.0.0.0", Integer.parseInt(args[2])));
        }
    }
}
