/*
 * STAND-IN, not part of the app: replaces the servers that the app calls and that can't be had
 * here. One JDK HttpsServer on 127.0.0.1:443 is at once the portal's mobile API
 * (https://portal.example), the update server (https://updates.example) and Douyin's QR picture
 * host (https://p3.douyinpic.com), as ../shared/DESIGN.md lists them. The JVM that runs the app
 * maps those names to 127.0.0.1 (stubs/hosts) and trusts the keytool certificate made at build
 * time, so the app's code is unchanged.
 *
 * Settings (system properties): stub.keyStore (the server's PKCS12 key, password changeit),
 * stub.data (the tasks file, stubs/tasks.json), stub.package (the file served as the update
 * package) and stub.versionCode (the versionCode the update manifest announces, 12 by default).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStub {
    private static PortalStub running;

    /** The versionCode that the update manifest announces. */
    public volatile int versionCode = Integer.getInteger("stub.versionCode", 12);
    /** The file served as the update package; the manifest describes it as it is when asked. */
    public volatile Path packageFile = Path.of(System.getProperty("stub.package", "target/app.ap_"));
    /** Every stored capture, as the upload answered it. */
    public final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    /** The stored PNG of each capture, by capture id. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final JSONObject projects;

    private PortalStub() throws Exception {
        projects = new JSONObject(Files.readString(Path.of(System.getProperty("stub.data", "stubs/tasks.json"))))
                .getJSONObject("projects");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keyStore", "target/stub/server.p12"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work, "portal-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once for this JVM and returns it. */
    public static synchronized PortalStub start() throws Exception {
        if (running == null) running = new PortalStub();
        return running;
    }

    /** Signs a worker in as the login page does and returns the cjs_session pair it set. */
    public String login() {
        String token = UUID.randomUUID().toString();
        sessions.add(token);
        return "cjs_session=" + token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/downloads/chongjishan-android-latest.json")) {
                byte[] apk = Files.readAllBytes(packageFile);
                StringBuilder sha256 = new StringBuilder();
                for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) {
                    sha256.append(String.format("%02x", value));
                }
                json(exchange, 200, new JSONObject().put("versionCode", versionCode)
                        .put("versionName", "1.3." + versionCode)
                        .put("apkUrl", "https://updates.example/downloads/chongjishan-android-" + versionCode + ".apk")
                        .put("bytes", apk.length).put("sha256", sha256));
            } else if (path.startsWith("/downloads/") && path.endsWith(".apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(packageFile));
            } else if (path.startsWith("/aweme-qrcode/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", qrImage(path));
            } else if (path.equals("/login") && method.equals("POST")) {
                exchange.getResponseHeaders().add("Set-Cookie", login() + "; Path=/; Secure; HttpOnly; SameSite=Lax");
                send(exchange, 204, null, new byte[0]);
            } else if (!path.startsWith("/api/")) {
                json(exchange, 404, new JSONObject().put("message", "not found"));
            } else if (!signedIn(exchange)) {
                json(exchange, 401, new JSONObject().put("message", "登录已失效"));
            } else {
                api(exchange, method, path.split("/"), query, body);
            }
        } catch (Exception error) {
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** /api/v1/mobile/... split on '/': parts[4] is the resource, parts[5] the id. */
    private void api(HttpExchange exchange, String method, String[] parts, Map<String, String> query, byte[] body)
            throws Exception {
        if (parts.length == 5 && parts[4].equals("claims") && method.equals("POST")) {
            JSONArray pipeline = new JSONArray();
            for (JSONObject task : tasks()) {
                boolean inProject = task.getString("projectId").equals(query.get("projectId"));
                if (inProject && !submitted(task.getString("id")) || task.getString("id").equals(query.get("assignmentId"))) {
                    JSONObject item = new JSONObject(task.toString());
                    item.remove("projectId");
                    item.remove("qrUrl");
                    pipeline.put(item.put("qrImageUrl", "/api/v1/mobile/tasks/" + task.getString("id") + "/product-qr"));
                }
            }
            if (pipeline.length() == 0) json(exchange, 404, new JSONObject().put("message", "没有可领取的任务"));
            else json(exchange, 200, new JSONObject().put("pipeline", pipeline));
            return;
        }
        JSONObject task = parts.length == 7 ? task(parts[5]) : null;
        if (task == null) {
            json(exchange, 404, new JSONObject().put("message", "任务不存在"));
        } else if (parts[6].equals("product-qr") && method.equals("GET")) {
            json(exchange, 200, new JSONObject().put("url", task.optString("qrUrl",
                    "https://p3.douyinpic.com/aweme-qrcode/" + task.getString("id") + ".png")));
        } else if (parts[4].equals("tasks") && parts[6].equals("captures") && method.equals("POST")) {
            if (body.length < 8 || (body[0] & 0xff) != 0x89 || body[1] != 'P' || body[2] != 'N' || body[3] != 'G') {
                json(exchange, 400, new JSONObject().put("message", "截图不是 PNG"));
                return;
            }
            // The request id makes a retried upload land once.
            for (JSONObject stored : uploads) {
                if (stored.getString("requestId").equals(query.get("requestId"))) {
                    json(exchange, 200, stored);
                    return;
                }
            }
            String id = UUID.randomUUID().toString();
            JSONObject stored = new JSONObject().put("id", id).put("assignmentId", parts[5])
                    .put("requestId", query.get("requestId")).put("action", query.get("action"))
                    .put("selection", Integer.parseInt(query.get("selection")))
                    .put("operation", query.get("operation")).put("price", query.getOrDefault("price", ""))
                    .put("bytes", body.length).put("url", "/api/v1/mobile/captures/" + id + ".png");
            images.put(id, body);
            uploads.add(stored);
            json(exchange, 200, stored);
        } else {
            json(exchange, 404, new JSONObject().put("message", "not found"));
        }
    }

    private boolean signedIn(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String pair = part.trim();
                if (pair.startsWith("cjs_session=") && sessions.contains(pair.substring(12))) return true;
            }
        }
        return false;
    }

    private List<JSONObject> tasks() throws Exception {
        List<JSONObject> all = new java.util.ArrayList<>();
        for (String projectId : projects.keySet()) {
            JSONArray items = projects.getJSONArray(projectId);
            for (int index = 0; index < items.length(); index++) {
                all.add(new JSONObject(items.getJSONObject(index).toString()).put("projectId", projectId));
            }
        }
        return all;
    }

    private JSONObject task(String id) throws Exception {
        for (JSONObject task : tasks()) if (task.getString("id").equals(id)) return task;
        return null;
    }

    private boolean submitted(String assignmentId) throws Exception {
        for (JSONObject stored : uploads) if (stored.getString("assignmentId").equals(assignmentId)) return true;
        return false;
    }

    /** A QR-like picture: 25 x 25 modules from the name's SHA-256, 8 px each, in a white margin. */
    private static byte[] qrImage(String path) throws Exception {
        byte[] bits = MessageDigest.getInstance("SHA-256").digest(path.getBytes(StandardCharsets.UTF_8));
        BufferedImage image = new BufferedImage(232, 232, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 232; y++) {
            for (int x = 0; x < 232; x++) {
                int column = x / 8 - 2, row = y / 8 - 2, bit = (row * 25 + column) % 256;
                boolean dark = column >= 0 && column < 25 && row >= 0 && row < 25
                        && (bits[bit / 8] >> (bit % 8) & 1) == 1;
                image.setRGB(x, y, dark ? 0x000000 : 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
