// Stand-in: a small working replacement for the company web service the app signs in to
// (HTTPS, on the JDK's HTTP server). It serves what the app's code asks of it: the settings,
// password sign-in, Google code exchange, token confirm, the index page's CSRF token, markup and
// assets of signed-in users, and share links guarded by passcodes. Its data is a folder:
//   settings.json          the reply to GET /settings?target=mobile
//   accounts.properties    email=password, one account a line
//   shares.properties      shareId=passcode (empty: open to all)
//   prototypes/<path>      markup and assets, at https://<host>/<path> with the session cookie
//   share/<id>/index.xml   a shared prototype, at /api/share/<id>; its assets at /api/share/<id>/<file>
// The player's tabs list them with GET /api/items (signed in): each folder prototypes/<project> is a
// project, each <name>.xml in it a prototype, each share a shared item (see ServerBase.items()).
// Sessions live in memory. Run: java -cp target/classes stubs.server.CompanyServer <folder> [port]
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CompanyServer extends ServerBase {

    /** The session cookie; the Google exchange must set this name. */
    public static final String SESSION_COOKIE = "connect.sid";
    /** Where the app posts email and password (the library leaves this URL to its caller). */
    public static final String PASSWORD_SIGN_IN_PATH = "/mobile/auth/password";
    /** The keystore the build makes (see pom.xml) and its password. */
    public static final String KEYSTORE = "target/company-keystore.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";

    /** Session token to the account's email. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Session token to its CSRF token. */
    private final Map<String, String> csrfTokens = new ConcurrentHashMap<>();

    public CompanyServer(File root) {
        super(root);
    }

    /** Starts on host:port (0 picks a free port) with the keystore's key; returns the port. */
    public int start(String host, int port, File keystore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, new SecureRandom());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return serve(https);
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Override
    Reply handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        String token = cookie(exchange.getRequestHeaders().getFirst("Cookie"), SESSION_COOKIE);
        String email = token != null ? sessions.get(token) : null;

        if (path.equals("/settings")) {
            return file(root, "settings.json", null);
        } else if (path.equals(PASSWORD_SIGN_IN_PATH) && method.equals("POST")) {
            Map<String, String> form = form(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            return signIn(form.get("email"), form.get("password"));
        } else if (path.equals("/mobile/auth/google") && method.equals("POST")) {
            return googleSignIn(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
        } else if (path.equals("/mobile/auth/confirm")) {
            return email != null ? new Reply(200, email) : new Reply(401, "Session expired");
        } else if (path.startsWith("/api/share/")) {
            return share(path.substring("/api/share/".length()), exchange.getRequestHeaders().getFirst("Authorization"), ifNoneMatch);
        } else if (email == null) {
            return new Reply(401, "Sign in first").header("WWW-Authenticate", "Cookie realm=\"" + SESSION_COOKIE + "\"");
        } else if (path.equals("/api/items")) {
            return items(new File(root, "prototypes"), new File(root, "prototypes").listFiles(File::isDirectory),
                    load("shares.properties"));
        } else if (path.equals("/")) {
            String page = "<html><head><script>window._csrf='" + csrfTokens.get(token) + "';</script></head><body>"
                    + email + "</body></html>";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        return file(new File(root, "prototypes"), path, ifNoneMatch);
    }

    private Reply signIn(String email, String password) throws IOException {
        String known = email != null ? load("accounts.properties").getProperty(email) : null;
        if (known == null || !known.equals(password)) {
            return new Reply(401, "Wrong email or password");
        }
        return session(email);
    }

    /**
     * Google sign-in cannot be checked here: the ID token's "email" claim names the account, which
     * must exist; the auth code must be given.
     */
    private Reply googleSignIn(String body) throws IOException {
        Map<String, Object> json;
        try {
            json = Json.parse(body);
        } catch (RuntimeException e) {
            return new Reply(400, "Expected a JSON body");
        }
        Object code = json.get("authCode");
        Object idToken = json.get("idToken");
        String[] parts = idToken instanceof String ? ((String) idToken).split("\\.") : new String[0];
        if (!(code instanceof String) || ((String) code).isEmpty() || parts.length < 2) {
            return new Reply(400, "Expected authCode and idToken");
        }
        Object email;
        try {
            email = Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).get("email");
        } catch (RuntimeException e) {
            return new Reply(400, "Bad idToken");
        }
        if (!(email instanceof String) || load("accounts.properties").getProperty((String) email) == null) {
            return new Reply(401, "No account for " + email);
        }
        return session((String) email);
    }

    private Reply session(String email) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, email);
        csrfTokens.put(token, UUID.randomUUID().toString());
        return new Reply(200, "application/json", ("{\"id\":" + Json.quote(email) + "}").getBytes(StandardCharsets.UTF_8))
                .header("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
    }

    /**
     * A share link: Basic authorization "ixletec:<passcode>" (the user name is not checked); a share
     * whose passcode is empty opens without one.
     */
    private Reply share(String rest, String authorization, String ifNoneMatch) throws IOException {
        int slash = rest.indexOf('/');
        String id = slash < 0 ? rest : rest.substring(0, slash);
        String passcode = load("shares.properties").getProperty(id);
        if (passcode == null) {
            return new Reply(404, "No share " + id);
        }
        String given = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            given = pair.substring(pair.indexOf(':') + 1);
        }
        if (!passcode.isEmpty() && !passcode.equals(given)) {
            return new Reply(401, "Wrong passcode").header("WWW-Authenticate", "Basic realm=\"share " + id + "\"");
        }
        return file(new File(root, "share/" + id), slash < 0 ? "index.xml" : rest.substring(slash + 1), ifNoneMatch);
    }

    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        File f = new File(root, name);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    public static void main(String[] args) throws Exception {
        CompanyServer s = new CompanyServer(new File(args.length > 0 ? args[0] : "stubs/data/company"));
        int port = s.start("0.0.0.0", args.length > 1 ? Integer.parseInt(args[1]) : 8443, new File(KEYSTORE),
                KEYSTORE_PASSWORD.toCharArray());
        System.out.println("Company service replacement on https://<this host>:" + port + " serving " + s.root);
    }
}
