/*
 * StubServer: a stand-in for the servers the app talks to, which these machines don't have. It
 * serves the app/sign-in API (App/MEERUEAppApi/...), the photo upload (metro/...), the push portal
 * (portal/mobile/...), the meal-card balance (FsMobile) and the home and app pages it hands out.
 * Paths are the same on every host name that stubs/hosts points here. Held data comes from
 * stubs/server/data.json, read at start; what requests change (passwords, push registrations,
 * uploads) is kept in memory only, and uploaded files are written under target/stub-uploads/.
 *
 * Plain HTTP listens on 127.0.0.1 at the port given to start (0 picks a free one). HTTPS listens
 * on 127.0.0.1:443 (or -Dstub.httpsPort) when target/stub-server.p12 (or -Dstub.keystore) exists,
 * with alias "stub" and password "changeit".
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** value.result codes of the App API, as the app reads them. */
    static final int OK = 0, FAILED = 1, BAD_REQUEST = 2, WRONG_PASSWORD = 0x5001, NO_AUTHORITY = 0x5004;

    /** The app's KaonEncrypt seed, to read the uploader's "_userid". */
    private static final byte[] SEED = "VelravoMealTicket".getBytes(StandardCharsets.UTF_8);

    private static StubServer running;

    private final File root;
    private final Map<String, Map<String, Object>> groups = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> apps = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> accounts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> cards = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> messages = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>(); // by authKey
    private final Map<String, Map<String, String>> uploads = new ConcurrentHashMap<>(); // by stored name
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private HttpsServer https;

    private StubServer(File root) {
        this.root = root;
    }

    /** Starts the server (HTTP on httpPort, 0 = any free port, and HTTPS if it can); a second call returns the running one. */
    public static synchronized StubServer start(int httpPort) {
        if (running != null) return running;
        StubServer s = new StubServer(findRoot());
        try {
            s.load();
            s.listen(httpPort);
        } catch (IOException | JSONException | java.security.GeneralSecurityException e) {
            s.stop();
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
        running = s;
        return s;
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The HTTPS port, or -1 when HTTPS is not served (no keystore, or the port could not be bound). */
    public int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
        synchronized (StubServer.class) {
            if (running == this) running = null;
        }
    }

    /** The running server's held group (keys as in data.json); edit it to change what sign-in answers, e.g. "version", "updateType". */
    public static synchronized Map<String, Object> group(String id) {
        return running == null ? null : running.groups.get(id);
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server: " + s.httpUrl()
                + (s.httpsPort() > 0 ? " and https on port " + s.httpsPort() : " (no https)"));
    }

    // ---- setup ----

    private static File findRoot() {
        String given = System.getProperty("stub.root");
        if (given != null) return new File(given).getAbsoluteFile();
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            if (new File(d, "stubs/server/data.json").isFile()) return d;
        }
        throw new IllegalStateException("stubs/server/data.json not found above " + System.getProperty("user.dir"));
    }

    private void load() throws IOException, JSONException {
        byte[] raw = Files.readAllBytes(new File(root, "stubs/server/data.json").toPath());
        JSONObject data = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        index(data.getJSONArray("groups"), "id", groups);
        index(data.getJSONArray("apps"), "id", apps);
        index(data.getJSONArray("accounts"), "account", accounts);
        index(data.getJSONArray("cards"), "cardNo", cards);
        index(data.getJSONArray("messages"), "id", messages);
    }

    private static void index(JSONArray list, String key, Map<String, Map<String, Object>> into) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Map<String, Object> m = new ConcurrentHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = o.get(k);
                if (v instanceof JSONArray) {
                    List<Object> l = new ArrayList<>();
                    for (int j = 0; j < ((JSONArray) v).length(); j++) l.add(((JSONArray) v).get(j));
                    v = l;
                }
                if (v != JSONObject.NULL) m.put(k, v);
            }
            into.put(String.valueOf(m.get(key)), m);
        }
    }

    private void listen(int httpPort) throws IOException, java.security.GeneralSecurityException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();

        File keystore = new File(System.getProperty("stub.keystore", new File(root, "target/stub-server.p12").getPath()));
        if (!keystore.isFile()) return;
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("stub.httpsPort", 443);
        try {
            https = HttpsServer.create(new InetSocketAddress(local, port), 0);
        } catch (IOException e) {
            System.err.println("stub server: no https, port " + port + " not bound: " + e);
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(pool);
        https.start();
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The app joins "X/" and "/metro/..." into "X//metro/...", so runs of "/" count as one
            // (read from the raw target: URI would take "//metro" for an authority).
            String[] target = ex.getRequestURI().toString().replaceFirst("#.*", "").split("\\?", 2);
            String path = URLDecoder.decode(target[0].replace("+", "%2B"), StandardCharsets.UTF_8)
                    .replaceAll("/+", "/").replaceFirst("^/", "");
            boolean post = "POST".equals(ex.getRequestMethod());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = form(target.length > 1 ? target[1] : null);
            if (type.startsWith("application/x-www-form-urlencoded")) p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = (ex instanceof HttpsExchange ? "https://" : "http://")
                    + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";

            Object answer;
            synchronized (this) {
                if (post && path.equals("App/MEERUEAppApi/publicApps")) answer = publicApps(p, base);
                else if (post && path.equals("App/MEERUEAppApi/SignIn")) answer = signIn(p, base);
                else if (post && path.equals("App/MEERUEAppApi/ChangePW")) answer = changePassword(p);
                else if (post && path.equals("metro/fileUpload")) answer = upload(type, body, base);
                else if (post && path.equals("portal/mobile/register")) answer = register(p);
                else if (post && path.equals("portal/mobile/getMessage")) answer = message(p);
                else if (path.equals("FsMobile")) answer = balance(p);
                else if (!post && path.startsWith("metro/files/")) {
                    serveUpload(ex, path.substring("metro/files/".length()));
                    return;
                } else answer = post ? null : page("/" + path);
            }
            if (answer == null) send(ex, 404, "text/plain; charset=utf-8", "not found: " + path);
            else if (answer instanceof JSONObject) send(ex, 200, "application/json; charset=utf-8", answer.toString());
            else if (path.equals("metro/fileUpload")) send(ex, 200, "text/plain; charset=utf-8", (String) answer);
            else send(ex, 200, "text/html; charset=utf-8", (String) answer);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "stub server error: " + e);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String s(Map<String, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    // ---- App API: {"result":"OK","value":{"result":code,...}} ----

    private static JSONObject api(int code, String message) throws JSONException {
        JSONObject value = new JSONObject().put("result", code);
        if (message != null) value.put("message", message);
        return new JSONObject().put("result", "OK").put("value", value);
    }

    private static JSONObject refused(String message) throws JSONException {
        return new JSONObject().put("result", "ERROR").put("message", message);
    }

    /** B2C: sign in as a group. */
    private JSONObject publicApps(Map<String, String> p, String base) throws JSONException {
        String id = s(p, "groupID");
        if (id.isEmpty()) return refused("groupID is required");
        Map<String, Object> group = groups.get(id);
        if (group == null) return api(FAILED, "unknown group " + id);
        if (!Boolean.TRUE.equals(group.get("authorized"))) return api(NO_AUTHORITY, "group has no authority");
        JSONObject user = new JSONObject().put("id", id).put("name", s(group, "name"))
                .put("groupID", id).put("groupName", s(group, "name"));
        return signedIn(group, user, base);
    }

    /** B2B: sign in with account and password. */
    private JSONObject signIn(Map<String, String> p, String base) throws JSONException {
        String id = s(p, "account"), password = s(p, "password");
        if (id.isEmpty() || password.isEmpty()) return refused("account and password are required");
        Map<String, Object> account = accounts.get(id);
        if (account == null) return api(FAILED, "unknown account " + id);
        if (!password.equals(s(account, "password"))) return api(WRONG_PASSWORD, "wrong password");
        Map<String, Object> group = groups.get(s(account, "group"));
        if (group == null || !Boolean.TRUE.equals(account.get("authorized"))
                || !Boolean.TRUE.equals(group.get("authorized"))) return api(NO_AUTHORITY, "account has no authority");
        JSONObject user = new JSONObject().put("id", id).put("name", s(account, "name")).put("email", s(account, "email"))
                .put("groupID", s(group, "id")).put("groupName", s(group, "name"));
        return signedIn(group, user, base);
    }

    private JSONObject signedIn(Map<String, Object> group, JSONObject user, String base) throws JSONException {
        JSONArray appList = new JSONArray();
        Object ids = group.get("apps");
        if (ids instanceof List) for (Object appId : (List<?>) ids) {
            Map<String, Object> app = apps.get(String.valueOf(appId));
            if (app != null) appList.put(new JSONObject().put("appID", s(app, "id")).put("name", s(app, "name"))
                    .put("url", base + s(app, "url").substring(1)));
        }
        JSONObject appInfo = new JSONObject().put("version", s(group, "version"))
                .put("updateType", Integer.parseInt(s(group, "updateType")))
                .put("path", base + s(group, "path").replaceFirst("^/", ""));
        JSONObject out = api(OK, null);
        out.getJSONObject("value").put("homeURL", s(group, "homeURL"))
                .put("userModel", user.toString()).put("appList", appList.toString()).put("appInfo", appInfo);
        return out;
    }

    private JSONObject changePassword(Map<String, String> p) throws JSONException {
        Map<String, Object> account = accounts.get(s(p, "account"));
        if (account == null) return api(FAILED, "unknown account " + s(p, "account"));
        if (!s(p, "password").equals(s(account, "password"))) return api(WRONG_PASSWORD, "wrong password");
        if (s(p, "newPassword").isEmpty()) return api(BAD_REQUEST, "newPassword is required");
        account.put("password", s(p, "newPassword"));
        return api(OK, null);
    }

    // ---- photo upload: multipart/form-data in, "True;<name>;<url>" out ----

    private String upload(String type, byte[] body, String base) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/form-data") || !b.find()) return "False;not multipart/form-data";
        byte[] open = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null, fileType = null;
        byte[] file = null;
        int at = indexOf(body, open, 0);
        if (at != 0) return "False;body does not open with the boundary";
        at += open.length;
        while (true) {
            if (body.length >= at + 2 && body[at] == '-' && body[at + 1] == '-') break; // closing delimiter
            if (body.length < at + 2 || body[at] != '\r' || body[at + 1] != '\n') return "False;malformed multipart body";
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at + 2);
            int end = indexOf(body, next, at + 2);
            if (end < 0) return "False;multipart body is not closed";
            if (headEnd < 0 || headEnd > end) return "False;malformed part headers";
            String head = new String(body, at + 2, headEnd - at - 2, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head);
            Matcher filename = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            Matcher ctype = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
            if (!name.find()) return "False;part without a name";
            if (filename.find()) {
                if (file == null) {
                    file = content;
                    fileName = filename.group(1);
                    fileType = ctype.find() ? ctype.group(1) : "application/octet-stream";
                }
            } else fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            at = end + next.length;
        }
        if (file == null) return "False;no file part";
        String safe = fileName.substring(fileName.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String stored = String.format("%08x", random.nextInt()) + "_" + (safe.isEmpty() ? "upload" : safe);
        File dir = new File(root, "target/stub-uploads");
        dir.mkdirs();
        Files.write(new File(dir, stored).toPath(), file);
        Map<String, String> meta = new HashMap<>();
        meta.put("contentType", fileType);
        meta.put("user", decodeUser(s(fields, "_userid")));
        uploads.put(stored, meta);
        return "True;" + stored + ";" + base + "metro/files/" + stored;
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Undoes KaonEncrypt.enc (XOR with the seed, then Base64); "" when it cannot. */
    private static String decodeUser(String data) {
        try {
            byte[] d = Base64.getDecoder().decode(data);
            for (int i = 0; i < d.length; i++) d[i] ^= SEED[i % SEED.length];
            return new String(d, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private void serveUpload(HttpExchange ex, String name) throws IOException {
        Map<String, String> meta = uploads.get(name);
        File f = new File(root, "target/stub-uploads/" + name);
        if (meta == null || !f.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", "no such upload: " + name);
            return;
        }
        ex.getResponseHeaders().set("X-Uploaded-By", meta.get("user"));
        send(ex, 200, meta.get("contentType"), Files.readAllBytes(f.toPath()));
    }

    // ---- push portal ----

    private JSONObject register(Map<String, String> p) throws JSONException {
        if (s(p, "os").isEmpty()) return new JSONObject().put("resultCode", 1).put("message", "os is required");
        String key = null, device = s(p, "deviceID");
        for (Map.Entry<String, Map<String, String>> e : registrations.entrySet()) {
            if (!device.isEmpty() && device.equals(e.getValue().get("deviceID"))) key = e.getKey();
        }
        if (key == null) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder hex = new StringBuilder();
            for (byte x : b) hex.append(String.format("%02x", x));
            key = hex.toString();
        }
        registrations.put(key, new HashMap<>(p));
        return new JSONObject().put("resultCode", 0).put("authKey", key);
    }

    private JSONObject message(Map<String, String> p) throws JSONException {
        if (!registrations.containsKey(s(p, "authKey"))) return new JSONObject().put("type", -1).put("message", "unknown authKey");
        Map<String, Object> m = messages.get(s(p, "messageID"));
        if (m == null) return new JSONObject().put("type", 0).put("message", "no message " + s(p, "messageID"));
        JSONObject content = new JSONObject().put("title", s(m, "title")).put("body", s(m, "body"))
                .put("executeUrl", s(m, "executeUrl")).put("imageUrl", s(m, "imageUrl"));
        return new JSONObject().put("type", 2).put("messageID", m.get("id")).put("content", content.toString());
    }

    // ---- meal-card balance ----

    /** The app's key for a date: year + month + day + year * month * day. */
    static String dayKey(LocalDate d) {
        int y = d.getYear(), m = d.getMonthValue(), day = d.getDayOfMonth();
        return String.valueOf(y + m + day + y * m * day);
    }

    private JSONObject balance(Map<String, String> p) throws JSONException {
        LocalDate today = LocalDate.now();
        // Yesterday's key is taken too, for a request that was built just before midnight.
        String key = s(p, "KEY");
        if (!key.equals(dayKey(today)) && !key.equals(dayKey(today.minusDays(1))))
            return new JSONObject().put("return", "-1").put("message", "invalid KEY");
        if (!"A1_INFO_S1".equals(s(p, "GUBUN"))) return new JSONObject().put("return", "-2").put("message", "unknown GUBUN");
        Map<String, Object> card = cards.get(s(p, "CARD_NO"));
        if (card == null || !s(card, "owner").equals(s(p, "ID")))
            return new JSONObject().put("return", "0").put("message", "no such card for this ID").put("list", new JSONArray());
        JSONObject row = new JSONObject().put("ID", s(card, "owner")).put("CARD_NO", s(card, "cardNo"))
                .put("A1_REMAIN_AMT", s(card, "a1RemainAmt")).put("RF_REMAIN_AMT", s(card, "rfRemainAmt"));
        return new JSONObject().put("return", "1").put("list", new JSONArray().put(row));
    }

    // ---- pages handed out as homeURL and appList urls ----

    private String page(String path) {
        for (Map<String, Object> g : groups.values()) {
            if (!path.equals(s(g, "homeURL"))) continue;
            StringBuilder links = new StringBuilder();
            Object ids = g.get("apps");
            if (ids instanceof List) for (Object id : (List<?>) ids) {
                Map<String, Object> app = apps.get(String.valueOf(id));
                if (app != null) links.append("<li><a href=\"").append(html(s(app, "url"))).append("\">")
                        .append(html(s(app, "name"))).append("</a></li>");
            }
            return html("Home - " + s(g, "name"), "<ul>" + links + "</ul>");
        }
        for (Map<String, Object> app : apps.values()) {
            if (path.equals(s(app, "url"))) return html(s(app, "name"), "<p>" + html(s(app, "name")) + "</p>");
        }
        return null;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + body + "</body></html>";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
